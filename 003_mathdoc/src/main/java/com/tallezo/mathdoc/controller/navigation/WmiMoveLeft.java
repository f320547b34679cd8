package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPosition;
import com.tallezo.mathdoc.view.WmiViewUtil;

import java.awt.Point;

/**
 * The <code>WmiMoveLeft</code> implements left navigation.
 * Left navigation are aimed to send the user to a position
 * that is one caret position left of its current position.
 *
 */
public class WmiMoveLeft extends WmiNavigationCommand {
    private static final long serialVersionUID = 0;

    /**
     * Initializes a new instance of <code>WmiMoveLeft</code> with a
     * command whose name is "move.left".
     */
    public WmiMoveLeft() {
        super("move.left");
    }

    /**
     * Initialize a new instance of <code>WmiMoveLeft</code> with
     * the supplied command name.
     */
    protected WmiMoveLeft(String name) {
        super(name);
    }

    /**
     * Moves the <code>WmiViewNavigator</code> object to the left.
     *
     * @param navigator A <code>WmiViewNavigator</code> object for the
     *   marker position.
     *
     * @return <code>true</code> if navigation succeeded, 
     *   <code>false</code> otherwise.
     *
     * @throws WmiNoReadAccessException if the user does not have
     *   read access to a neccessary model object.
     */
    public boolean updatePosition(WmiViewNavigator navigator)
        throws WmiNoReadAccessException
    {
    	boolean updated = false;
    	// Unless extending a selection, the selection-endpoint move is tried first. The caret step
    	// below runs only if it reports no change.
    	if (!isSelectionCommand()) {
    		updated = navigator.updateLeftRightSelectionEndpoint(-1);
    	}
        if (!updated) {
	        WmiView referenceView = navigator.getReferenceView();
	        int offset = navigator.getViewOffset();
	        if(WmiViewUtil.isTraversableView(referenceView)) {
		        WmiTraversableView t = (WmiTraversableView)referenceView;
		        int traversalType = t.getTraversalType();
		        // Traversal type exactly 1 steps the offset down by one. At offset 0 nothing
		        // happens here, and the cross-view move below takes over.
		        if (traversalType == 1) {
		        	if (offset > 0) {
		            	navigator.updatePosition(referenceView, offset - 1);
		            	updated = true;
		        	}
		        } else if ((traversalType & 4) != 0) {
		        	if (offset != 0) {
		        		if (t instanceof WmiCompositeView) {
		        			WmiViewPosition position = WmiViewUtil.findNearestView(t, new Point(t.getWidth(), t.getHeight()));
		        			position.snapToPosition(false);
		        			navigator.updatePosition(position.getView(), position.getOffset());
		        			updated = true;
		        		} else if ((traversalType & 2) != 0) {
		        			navigator.updatePosition(t, 0);
		        			updated = true;
		        		}
		        	}
		        }
	        }
	        // If the reference view is not yet updated
	        // don't proceed with this check.
	        if(!updated){
	        	// Fall back to moving into the neighbouring view.
	        	updated = navigator.updateLeftRight(-1);
	        	// If nothing moved and a selection object exists, the marker is re-set at the same
	        	// spot and reported as a move, so doCommand does not beep.
	        	if(!updated && !isSelectionCommand()){
	        		boolean updatePosition = false;
	        		WmiMathDocumentView view = referenceView.getDocumentView();
	        		WmiSelection theSelection = null;
	            	if(view != null){
	            		theSelection = view.getSelection();
	            	}
					if(theSelection != null){
	            		updatePosition = true;
	            		navigator.updatePosition(referenceView, offset);
	            	}
					updated = updatePosition;
	            }
	        }
        }
        return updated;
    }
}
