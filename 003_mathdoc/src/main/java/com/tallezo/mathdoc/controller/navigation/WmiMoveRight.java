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
 * The <code>WmiMoveRight</code> implements right navigation.
 * Right navigation are aimed to send the user to a position
 * that is one caret position right of its current position.
 *
 */
public class WmiMoveRight extends WmiNavigationCommand {
    private static final long serialVersionUID = 0;

	/**
	 * Top-left corner, used to find the first position inside a composite view.
	 */
	public static final Point ZERO_POINT = new Point(0, 0);
	
    /**
     * Initializes a new instance of <code>WmiMoveRight</code> with a
     * command whose name is "move.right".
     */
    public WmiMoveRight() {
        super("move.right");
    }

    /**
     * Initialize a new instance of <code>WmiMoveRight</code> with
     * the supplied command name.
     */
    protected WmiMoveRight(String name) {
        super(name);
    }

    /**
     * Moves the <code>WmiViewNavigator</code> object to the right.
     *
     * @param navigator A <code>WmiViewNavigator</code> object for the
     *   marker position.
     *
     * @return <code>true</code> if the navigation succeeded, 
     *   <code>false</code> otherwise.
     *
     * @throws WmiNoReadAccessException if the user does not have
     *   read access to a neccessary model object.
     */
    public boolean updatePosition(WmiViewNavigator navigator)
        throws WmiNoReadAccessException
    {
        boolean updated = false;
        if (!isSelectionCommand()) {
        	updated = navigator.updateLeftRightSelectionEndpoint(1);
        }
        if (!updated) {
	        WmiView referenceView = navigator.getReferenceView();
	        int offset = navigator.getViewOffset();
	        if(WmiViewUtil.isTraversableView(referenceView)) {
		        WmiTraversableView t = (WmiTraversableView)referenceView;
		        int traversalType = t.getTraversalType();
		        if (traversalType == 1) {
		        	// Type 1 offsets run from 0 up to getTraversableCount(), so the last step
		        	// lands on the count itself.
		        	if (offset < ((WmiTraversableView)referenceView).getTraversableCount()) {
		            	navigator.updatePosition(referenceView, offset + 1);
		            	updated = true;
		        	}
		        } else if ((traversalType & 2) != 0) {
		        	if (offset == 0) {
		        		if (t instanceof WmiCompositeView) {
		        			WmiViewPosition position = WmiViewUtil.findNearestView(t, ZERO_POINT);
		        			position.snapToPosition(false);
		        			navigator.updatePosition(position.getView(), position.getOffset());
		        			updated = true;
		        		} else if ((traversalType & 4) != 0) {
		        			navigator.updatePosition(t, -1);
		        			updated = true;
		        		}
		        	}
		        }
	        }
	    	// If the reference view is not yet updated
	        // don't proceed with this check.
	        if(!updated){
	        	// Fall back to moving into the neighbouring view.
	        	updated = navigator.updateLeftRight(1);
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
