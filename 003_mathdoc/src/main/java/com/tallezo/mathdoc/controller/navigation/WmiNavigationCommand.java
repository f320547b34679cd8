package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiCaret;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

/**
 * The <code>WmiNavigationCommand</code> class defines the interface for
 * navigation commands in the document. Navigation commands are used to move
 * the marker around in the document.
 *
 * @see WmiViewNavigator
 * @see WmiTraversableView
 * @see WmiPositionMarker
 *
 */
public abstract class WmiNavigationCommand extends WmiCommand {

    private static final long serialVersionUID = 0;

    private static final String RESOURCE_LOCATION =
        "com.tallezo.mathdoc.controller.navigation.resources.Navigation"; //$NON-NLS-1$

    /**
     * Set while the single automatic repeat runs, so the repeated run cannot trigger another one.
     * The state is kept per command instance.
     */
    private boolean justRepeated = false;

    protected WmiNavigationCommand(String name) {
        super(name);
    }

    /**
     * Returns the resource bundle location for the navigation commands.
     */
    protected String getResourcePath() {
        return RESOURCE_LOCATION;
    }

    /**
     * This method calculates the navigation movement using a view navigator and marker.
     * First the <code>WmiViewNavigator</code> object has to be found using
     * the <code>WmiPositionMarker</code> object.
     * The view navigator then updates its position via <code>updatePosition</code>,
     * after which the marker is updated by the <code>WmiViewNavigator</code> object.
     * If the caret or selection area did not visibly change, the command is repeated once.
     *
     * @param evt an ActionEvent object representing the event that occurred.
     *
     * @throws WmiNoReadAccessException if the user does not have
     *   read access to a necessary model object.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException {
    	
    	boolean repeating = justRepeated;
    	justRepeated = false;
    	WmiPositionMarker pm;
		WmiMathDocumentView documentView = getDocumentView(evt);
    	WmiPositionedView startView = null;
        int startOffset = 0;
	        
        boolean updated = false;
        
        if (documentView != null) {
        	pm = documentView.getPositionMarker();
	        if (pm != null) {
				startView = pm.getView();
	            startOffset = pm.getOffset();
	        }
        }

        // With no document view or marker there is no start view; nothing moves and the command
        // beeps.
        if (startView != null) {
        	WmiPositionedView oldView = startView;
        	int oldOffset = startOffset;
        	
            WmiViewNavigator vn = new WmiViewNavigator(startView, startOffset, isSelectionCommand());
            // updatePosition only moves the navigator. The marker changes later, at updateMarker.
            if (updatePosition(vn)) {
                updated = true;

				WmiCaret theCaret = null;
		        WmiSelection theSelection = null;
				// The caret or selection area is captured before updateMarker so it can be
				// compared with the area after the move.
				Rectangle curArea = null;		// Current area of selection or caret
		        boolean startSelectionValid = false;
		        if(isSelectionCommand()){
			        theSelection = documentView.getSelection();
			        if(theSelection != null){
			        	curArea = theSelection.getSelectionHighlighter().getBounds();
			        	startSelectionValid = theSelection.isValid();
			        }
		        } else {
					theCaret = documentView.getCaret();
					if(theCaret != null){
			        	curArea = theCaret.getBounds();
			        }
		        }

            	boolean rmn = false;
        		vn.updateMarker();

				// The marker is re-read because updateMarker has just changed its position.
				pm = documentView.getPositionMarker();
	            WmiPositionedView finalView = pm.getView();
	            int finalOffset = pm.getOffset();
	        	Rectangle updatedArea = null;			// updated area of Selection or caret.
	            
				if (!repeating) {
					boolean emptySelection = false;
					boolean selectionChanged = false;
					if(isSelectionCommand()){						
						boolean updatedSelectionValid = false;
						theSelection = documentView.getSelection();
						if(theSelection != null){
				        	updatedArea = theSelection.getSelectionHighlighter().getBounds();
				        	updatedSelectionValid = theSelection.isValid();
				        }
						// && binds tighter than ||, so this reads: (validity changed and the area
						// appeared) or (the area disappeared).
						if((startSelectionValid != updatedSelectionValid) && (curArea == null && updatedArea != null) ||
								updatedArea == null && curArea != null){
							selectionChanged = true;						
						} else if(! startSelectionValid && ! updatedSelectionValid){
							emptySelection = true;
						}
					} else {
				        theCaret = documentView.getCaret();
						if(theCaret != null){
				        	updatedArea = theCaret.getBounds();
				        }
			        }
					if(! selectionChanged){
						if(emptySelection ||
								isRepeatNecessary(vn, curArea, updatedArea, oldView, finalView, oldOffset, finalOffset, isSelectionCommand())) {
							rmn = true;
						}
					}
				}
	
				// Repeat the command once when the caret or selection area did not change.
            	if (rmn) {
            		// Set before re-dispatching, so the nested run skips the repeat check.
            		justRepeated = true;
            		this.addQueueableCommand(getName());
            		// The repeat is sent with the navigator's reference view as the event source.
            		actionPerformed(new ActionEvent(vn.getReferenceView(), evt.getID(), evt.getActionCommand()));
            	} else {
            		// Cleared so the next key press may repeat again.
            		justRepeated = false;
          		}

            }
        }
        
        if (updated) {
            // Subclasses can return false from shouldSaveHorizontalPosition to keep the previously
            // saved horizontal position.
            if (shouldSaveHorizontalPosition()) {
        		documentView.saveLastHorizontalPosition();
            }
        } else {
            // Beep when no move took place.
            Toolkit.getDefaultToolkit().beep();
        }
    }

    protected boolean shouldSaveHorizontalPosition() {
        return true;
    }

    private boolean isRepeatNecessary(WmiViewNavigator vn, 
    		Rectangle beforeSelArea,  Rectangle afterSelArea, 
    		WmiView sv, WmiView fv, int so, int fo, boolean selectionFlag) {

        // The non-short-circuit & evaluates both sides. A repeat is needed only when the navigator
        // allows it and both areas exist and are equal.
        return (vn.viewRepeatable()) &
                	(((beforeSelArea!=null) && (afterSelArea!=null)) && afterSelArea.equals(beforeSelArea));
    }

    public boolean isEnabled(WmiView view) {
        return (view != null);
    }
    
	/**
	 * Checks whether the last leaf of the old view and the first leaf of the final view
	 * are text views sharing the same baseline.
	 *
	 * @param oldView the view before navigation
	 * @param finalView the view after navigation
	 * @return true if the baselines match
	 */
	protected boolean baselineMatch(WmiPositionedView oldView, WmiPositionedView finalView) {
		boolean match = false;
		// Compare the last leaf of the old view with the first leaf of the final view.
		while (oldView instanceof WmiCompositeView) {
			oldView = (WmiPositionedView)((WmiCompositeView)oldView).getChild(((WmiCompositeView)oldView).getChildCount() - 1);
		}
		while (finalView instanceof WmiCompositeView) {
			finalView = (WmiPositionedView)((WmiCompositeView)finalView).getChild(0);
		}
		if ((oldView instanceof WmiTextView) && (finalView instanceof WmiTextView)) {
			if (isSelectionCommand()) {
				// For selection commands, any text-to-text pair counts as a match without
				// comparing geometry.
				match = true;
			} else {
				Point prevOffset = WmiViewUtil.getAbsoluteOffset(oldView);
				Point nextOffset = WmiViewUtil.getAbsoluteOffset(finalView);
				if ((prevOffset != null) && (nextOffset != null)) {
					// Compares absolute baselines. For example, a view at y=100 with baseline 12
					// matches one at y=104 with baseline 8.
					match = (prevOffset.y + ((WmiTextView)oldView).getAdjustedBaseline() == nextOffset.y + ((WmiTextView)finalView).getAdjustedBaseline());
				}
			}
		}
		return match;
	}

    /**
     * Moves the <code>WmiViewNavigator</code> object for this command.
     * It is used by the <code>doCommand</code> method.
     *
     * @param vn <code>WmiViewNavigator</code>
     * @return true if the position was updated
     */
    public abstract boolean updatePosition(WmiViewNavigator vn)
        throws WmiNoReadAccessException;
    
    public boolean isSelectionCommand() {
        // Plain movement by default; selection subclasses return true.
        return false;
    }
}
