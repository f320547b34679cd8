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
 * This class should be the parent class for all commands which command the
 * caret to move around.  Not all commands which call this class will move the
 * 'caret', some will only update a position marker.
 */
public abstract class WmiNavigationCommand extends WmiCommand {

    private static final String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.navigation.resources.Navigation";
    
    /**
     * The event of the nested call that the command re-dispatches itself with, so one user action
     * repeats at most once; another event is never taken for a repeat.
     */
    private ActionEvent repeatEvent = null;

    /**
     * Constructor for new navigation command
     *
     * @param id  the name for the navigation command in question. 
     */
    protected WmiNavigationCommand(String id) {
        super(id);
    }

    protected String getResourcePath() {
        return RESOURCE_LOCATION;
    }

    /**
     * This is the method which will cause the command to move the caret.
     * If the position cannot be updated, a beep is sounded instead.
     */
    public void doCommand(ActionEvent e)
        throws WmiNoReadAccessException {
        
        WmiMathDocumentView docView = getDocumentView(e);
    	boolean commandPerformed = false;

    	WmiView view = null;
    	WmiView recordedView = null;

    	int recordedOffset = -1;
    	int offset = 0;

        if (docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null) {
                view = marker.getView();
                offset = marker.getOffset();
            }
        }

        if (view != null) {
            recordedView = view;
            recordedOffset = offset;
            // The navigator starts from the marker's current view and offset, and is told whether
            // to move the selection or the caret.
            WmiViewNavigator navigator = new WmiViewNavigator(view, offset, isSelectionCommand());
            if (updatePosition(navigator)) {
                commandPerformed = true;
                
				// Bounds are captured before updateMarker so they can be compared with the bounds
				// after the move.
				Rectangle oldBounds = null;
				boolean selectionValid = false;

				if (isSelectionCommand()) {
					WmiSelection selection = docView.getSelection();
					if (selection != null) {
						oldBounds = selection.getSelectionHighlighter().getBounds();
						selectionValid = selection.isValid();
					}
				} else {
					WmiCaret caret = docView.getCaret();
					oldBounds = caret != null ? caret.getBounds() : null;
				}

                // Only after this call do the marker, caret and selection reflect the new
                // position.
                navigator.updateMarker();
                
                WmiPositionMarker marker = docView.getPositionMarker();
                WmiView newView = marker.getView();
                int newOffset = marker.getOffset();

                // A nested, repeated call skips the check, so it can never trigger a further
                // repeat.
                if (e != repeatEvent) {
                	boolean noRepeatNecessary = false;
                	boolean forceRepeat = false;

					Rectangle newBounds = null;
					if (isSelectionCommand()) {
						boolean newSelectionValid = false;
						WmiSelection selection = docView.getSelection();
						if (selection != null) {
							newBounds = selection.getSelectionHighlighter().getBounds();
							newSelectionValid = selection.isValid();
						}

						// && binds tighter than ||: no repeat if a selection appeared while its
						// validity changed, or if the selection highlight disappeared. Either is a
						// visible change.
						if (selectionValid != newSelectionValid && oldBounds == null && newBounds != null ||
								newBounds == null && oldBounds != null) {
							noRepeatNecessary = true;
						} else if (selectionValid == false && newSelectionValid == false) {
							// While the selection stays invalid, its bounds say nothing about
							// movement, so the move is repeated regardless.
							forceRepeat = true;
						}
					} else {
						WmiCaret caret = docView.getCaret();
						newBounds = caret != null ? caret.getBounds() : null;
					}

					if (noRepeatNecessary == false &&
							(forceRepeat ||
								isRepeatNecessary(navigator, oldBounds, newBounds, recordedView, newView, recordedOffset, newOffset, isSelectionCommand()))) {
						// the visible position did not change, so run the command once more
						// The repeat goes through actionPerformed with the navigator's reference
						// view as the event source, so it starts from the updated position.
						addQueueableCommand(this.getName());
						ActionEvent nextMove = new ActionEvent(navigator.getReferenceView(), e.getID(), e.getActionCommand());
						repeatEvent = nextMove;
						this.actionPerformed(nextMove);
					}
                }
            }
        }

        if (commandPerformed) {
        	// Saved only after a successful move, and subclasses can turn it off through
        	// shouldSaveHorizontalPosition.
        	if (this.shouldSaveHorizontalPosition()) {
        		docView.saveLastHorizontalPosition();
        	}
        } else {
            // Reached when there is no document view, marker or marker view, or when
            // updatePosition returns false.
            Toolkit.getDefaultToolkit().beep();
    	}
    }

	/**
	 * @return flag to indicate whether or not the last horizontal position of the current view should be
	 * saved after executing this command.
	 */
	protected boolean shouldSaveHorizontalPosition() {
		return true;
	}

    /**
     * Determine whether or not the current navigation command should execute a second
     * time, or if the current position arrived at through the last navigation call is
     * sufficient.  A repeat is needed when the navigator allows it and the caret or
     * selection bounds did not change.
     * 
     * @param navigator the navigator used for the last move
     * @param oldBounds the bounds before the move
     * @param newBounds the bounds after the move
     * @return true if this command should be executed again.
     */
    private boolean isRepeatNecessary(WmiViewNavigator navigator, Rectangle oldBounds, Rectangle newBounds, WmiView recordedView, WmiView newView, int oldOffset, int newOffset, boolean isSelection) throws WmiNoReadAccessException {

		// A repeat needs three things: the navigator allows it, both bounds exist, and they are
		// equal. A missing bounds value never forces a repeat.
		boolean repeatNavigation = navigator.viewRepeatable();
		repeatNavigation &= oldBounds != null && newBounds != null;
		repeatNavigation = repeatNavigation && newBounds.equals(oldBounds);

		return repeatNavigation;
    }
    
    /**
     * Checks view information to determine if this action is enabled or not.
     * 
     * @param view any view representing the current 'enabled state'
     * @return true if the view is not null, otherwise false
     */
    public boolean isEnabled(WmiView view) {
        if (view != null) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Determine whether or not the last leaf of the first view and the first leaf of
     * the second view have matching baselines.
     * 
     * @param oldView the view on the left
     * @param newView the view on the right
     * @return true if the baselines match
     */
    protected boolean baselineMatch(WmiPositionedView oldView, WmiPositionedView newView) {
        // drill down to the last leaf of the left view and the first leaf of the right view
        boolean match = false;
        // Compares the last leaf of the left view with the first leaf of the right view, where the
        // two views meet.
        oldView = leafChild(oldView, true);
        newView = leafChild(newView, false);
        
        if (oldView instanceof WmiTextView && newView instanceof WmiTextView) {
        	if (isSelectionCommand()) {
				// selections always treat the baselines as matching
        		match = true;
			} else {
				// Absolute offsets put both baselines in document coordinates. For example, y 100
				// plus baseline 12 and y 104 plus baseline 8 both give 112, so they match.
				Point pt1 = WmiViewUtil.getAbsoluteOffset(oldView);
				Point pt2 = WmiViewUtil.getAbsoluteOffset(newView);
				if (pt1 != null && pt2 != null) {
					int y1 = pt1.y + ((WmiTextView) oldView).getAdjustedBaseline();
					int y2 = pt2.y + ((WmiTextView) newView).getAdjustedBaseline();
					
					if (y1 == y2) {
						match = true;
					}
				}
			}
        }
        return match;
    }
    
    /**
     * Descends through the last or first child at each level until it reaches a view that is not
     * composite. Every child is cast to WmiPositionedView.
     */
    private WmiPositionedView leafChild(WmiPositionedView target, boolean last) {
        while(target instanceof WmiCompositeView) {
            if (last) {
                target = (WmiPositionedView)((WmiCompositeView)target).getChild(((WmiCompositeView)target).getChildCount()-1);
            } else {
                target = (WmiPositionedView)((WmiCompositeView)target).getChild(0);
            }
        }
        
        return target;
    }

	/**
	 * Updates the position of the caret based on the logic governing parent navigation command.
	 * @param navigator the current view and offset of the caret
	 */
	public abstract boolean updatePosition(WmiViewNavigator navigator) throws WmiNoReadAccessException;

	/**
	 * Subclasses that extend a selection return true. This switches the navigator and the repeat
	 * check to use selection bounds.
	 */
	public boolean isSelectionCommand() {
		return false;
	}
}
