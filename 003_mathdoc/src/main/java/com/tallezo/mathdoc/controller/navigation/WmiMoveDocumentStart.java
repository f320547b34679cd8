package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiSwitchableCompositeView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.ActionEvent;

/**
 * The <code>WmiMoveDocumentStart</code> implements document start
 * navigation.  Document start sends the user to the start of the
 * document, regardless of the selection.
 *
 */
public class WmiMoveDocumentStart extends WmiNavigationCommand {
    // define a serialVersionUID to keep the serializer from complaining
    private static final long serialVersionUID = 0;

    /**
     * Initializes a new instance of <code>WmiMoveDocumentStart</code> with a
     * command whose name is "move.document.start".
     */
    public WmiMoveDocumentStart() {
        super("move.document.start"); //$NON-NLS-1$
    }

    /**
     * Initialize a new instance of <code>WmiMoveDocumentStart</code> with
     * the supplied command name.
     */
    protected WmiMoveDocumentStart(String name) {
        super(name); 
    }

    /**
     * Performs the actual document start action, which
     * moves the cursor to the start of the document.
	 * <p>
	 * On the Mac, when this is not a selection command, the document is only
	 * scrolled to its start and the caret is left in place.
	 *
     * @param evt An <code>ActionEvent</code> object that describes the
     *   document start action to be performed.
     */
    public void doCommand(ActionEvent evt) {
        WmiView cv = getView(evt);
		// With no view there is no model, and navigation is skipped.
		WmiModel model = null;
		if(cv!=null){
			 model = cv.getModel();
		}
        
		WmiMathDocumentView documentView = cv != null ? cv.getDocumentView() : null;
		WmiScrollableContainerView scrollPane;
		
        if (model != null) {
			WmiView view = null;
			if (cv instanceof WmiScrollableContainerView) {
				scrollPane = (WmiScrollableContainerView)cv;
			}
			// The scroll pane used is always the nearest ancestor of that class, found by this
			// search.
			scrollPane = (WmiScrollableContainerView)WmiViewSearcher.findFirstAncestor(cv,
					WmiViewSearcher.matchViewClass(WmiScrollableContainerView.class));
			
			if (RuntimePlatform.isMac() && !isSelectionCommand()) {
				// On the Mac a plain document-start key only scrolls to the top; the marker does
				// not move.
				scrollPane.setScrollPosition(0, 0, true);
			} else {
				view = scrollPane;
				// Descend through the first child at each level. Unlike the document-end command,
				// every switchable view is swapped for its root physical view whether it is
				// traversable or not, and the descent does not stop at traversable views.
				while (view instanceof WmiCompositeView) {
					if (view instanceof WmiSwitchableCompositeView) {
						// If we are dealing with a switchable composite view
						// (such as a Paragraph View) we want to place the caret in a nicer spot.
						// In the case of a Paragraph View, the root layout should be
						// the textview that comes immediately after the collapse/expand marker.
						WmiSwitchableCompositeView sc = (WmiSwitchableCompositeView)view;
						WmiRowView rootView = sc.getRootPhysicalView();
						if (rootView != null) {
							view = rootView;
						}
					}
					// keep drilling down through the first child
					view = ((WmiCompositeView)view).getChild(0);
				}
				if (view != null) {
					// Offset 0 places the marker at the start of the leaf that was found.
					WmiViewNavigator navigator = new WmiViewNavigator(view, 0, isSelectionCommand());
					navigator.updateMarker();
				}
			}
        }
    	// The autoscroller is cancelled on every path, the scroll-only Mac path included.
    	WmiMathDocumentMouseListener mml = documentView != null ? documentView.getMouseListener() : null;
    	if (mml != null) {
    		mml.cancelAutoscroller();
    	}
    }

    /**
     * Leaves the <code>WmiViewNavigator</code> unchanged; the positioning
     * is done in <code>doCommand</code>.
     *
     * @param navigator A <code>WmiViewNavigator</code> object for the
     *   marker position.
     *
     * @return <code>false</code> always.
     */
    public boolean updatePosition(WmiViewNavigator navigator)
    {
        return false;
    }
}
