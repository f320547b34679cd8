package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiScrollableContainerView;
import com.tallezo.mathdoc.view.WmiSwitchableCompositeView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.ActionEvent;

/**
 * The <code>WmiMoveDocumentEnd</code> implements document end
 * navigation.  Document end sends the user to the end of the
 * document, regardless of the selection.
 *
 */
public class WmiMoveDocumentEnd extends WmiNavigationCommand {
    // define a serialVersionUID to keep the serializer from complaining
    private static final long serialVersionUID = 0;

    /**
     * Initializes a new instance of <code>WmiMoveDocumentEnd</code> with a
     * command whose name is "move.document.end".
     */
    public WmiMoveDocumentEnd() {
        super("move.document.end"); //$NON-NLS-1$
    }

    /**
     * Initialize a new instance of <code>WmiMoveDocumentEnd</code> with
     * the supplied command name.
     */
    protected WmiMoveDocumentEnd(String name) {
        super(name); 
    }

    /**
     * Performs the actual document end action, which
     * moves the cursor to the end of the document.
	 * <p>
	 * On the Mac, when this is not a selection command, the document is only
	 * scrolled to its end and the caret is left in place.
	 *
     * @param evt An <code>ActionEvent</code> object that describes the
     *   document end action to be performed.
     */
    public void doCommand(ActionEvent evt) {
        WmiView cv = getView(evt);
		WmiMathDocumentView documentView = cv != null ? cv.getDocumentView() : null;
                
        if (cv != null) {
			WmiView view = null;
			WmiScrollableContainerView scrollPane = 
					(WmiScrollableContainerView)WmiViewSearcher.findFirstAncestor(cv,
							WmiViewSearcher.matchViewClass(WmiScrollableContainerView.class));
			
			if (RuntimePlatform.isMac() && !isSelectionCommand()) {
				// On the Mac a plain document-end key only scrolls to the bottom; the marker does
				// not move.
				scrollPane.setScrollPosition(0, scrollPane.getHeightOfScrollable(), true);
			} else {
				view = scrollPane;
				// Descend from the scroll pane through the last child at each level. The loop
				// stops at a traversable view that is not switchable, or at a non-composite or
				// null child.
				while (view instanceof WmiCompositeView) {
					// Switchable views are swapped for their root physical view first, and the
					// descent then continues into that view's last child.
					if (WmiViewUtil.isTraversableView(view) && view instanceof WmiSwitchableCompositeView) {
						// If we are dealing with a traversable switchable composite view
						// (such as a Paragraph View) we want to place the caret in a nicer spot.
						// In the case of a Paragraph View, the root layout should be
						// the textview that comes immediately after the collapse/expand marker.
						WmiSwitchableCompositeView sc = (WmiSwitchableCompositeView)view;
						WmiRowView rootView = sc.getRootPhysicalView();
						if (rootView != null) {
							view = rootView;
						}
					} else if (WmiViewUtil.isTraversableView(view)) {
						break;
					} else if (view instanceof WmiSwitchableCompositeView) {
						WmiSwitchableCompositeView sc = (WmiSwitchableCompositeView)view;
						WmiRowView rootView = sc.getRootPhysicalView();
						if (rootView != null) {
							view = rootView;
						}
					}
					// keep drilling down through the last child
					view = ((WmiCompositeView)view).getChild(((WmiCompositeView)view).getChildCount() - 1);
				}
				if (view != null) {
					// Offset -1, against 0 in WmiMoveDocumentStart, asks for the end of the view
					// that was found.
					WmiViewNavigator navigator = new WmiViewNavigator(view, -1, isSelectionCommand());
					navigator.updateMarker();
				}
			}
        }
    	// The autoscroller is cancelled on every path with a document view, the scroll-only Mac path included.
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
        // doCommand is overridden and does the positioning itself, so this step reports no
        // movement.
        return false;
    }
}
