package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;

/**
 * A hybrid cursor/offset type position in an <code>WmiMathDocumentView</code> hierarchy.
 * This class stores the last known position in the view hierarchy, so that this view can be
 * the starting point for the next search algorithm.
 *
 */
public class WmiViewPosition{
    public static final int VIEW_START = 0;
    /**
     * Descent into composites picks the last child only for VIEW_END. Every other offset picks the
     * first child.
     */
    public static final int VIEW_END = -1;

    /**
     * Holds the view which contains the current position
     */
    private WmiPositionedView view;

    /**
     * Holds the offset within the current view
     */
    private int offset;


    /**
     * Creates a new position in the view hierarcy.
     *
     * @param view the view which contains this position
     * @param offset the offset within that view for this position
     */
    public WmiViewPosition(WmiPositionedView view, int offset){
        this.view = view;
        this.offset = offset;
    }


    /**
     * Returns the view which contains this position
     *
     * @return the view containing this position
     */
    public WmiPositionedView getView() {
        return view;
    }

    /**
     * Returns the raw offset of this position, before normalization
     *
     * @return the offset within the view for this position
     */
    public int getOffset(){
        return offset;
    }


    /**
     * Resolves this view position to an actual cursor position in the document tree
     *
     * @return <code>true</code> if the view was successfully traversed and snapped to
     * a cursor position
     */
    public boolean snapToPosition() {
        return snapToPosition(true);
    }


    /**
     * Resolves this view position to an actual cursor position in the document tree
     *
     * @return <code>true</code> if the view was successfully traversed and snapped to
     * a cursor position
     */
    public boolean snapToPosition(boolean updateMarker) {
        WmiMathDocumentView docView;
        WmiSelection selection;

        boolean done = false;

        // The view must not be null; its document view and model are read before anything else.
        docView = view.getDocumentView();
        WmiModel docModel = docView.getModel();
        // The read lock is taken, and released in finally, only when this thread doesn't already
        // hold the write lock.
        boolean lock = ! WmiModelLock.ownsWriteLock(docModel);
        try {
            if (lock) {
                WmiModelLock.readLock( docModel, true );
            }

            // if we are at a composite view, push down into the content until
            // we find a positioned leaf.  Use
            // a loop to perform a serach.
            while ( (view instanceof WmiCompositeView) && !WmiViewUtil.isTraversableView( view ) ) {
                int size = ((WmiCompositeView)view).getChildCount();

                // Exit loop.
                if ( size <= 0 ) {
                    break;
                }

                if( offset == VIEW_END ){
                    // The cast requires every child met on the way down to be a WmiPositionedView.
                    view = (WmiPositionedView)((WmiCompositeView)view).getChild(size-1);
                }else{
                    view = (WmiPositionedView)((WmiCompositeView)view).getChild(0);
                }
            }

            if (updateMarker) {
                if (view instanceof WmiPositionedView) {
                    view.setPositionMarker(offset);
                } else {
                    if (docView != null) {
                        docView.setPositionMarker(null);
                    }
                }
            }
            if (docView != null) {
                if (updateMarker) {
                    // The selection is cleared and its regions repainted only when the marker is
                    // being updated.
                    selection = docView.getSelection();
                    if( selection != null ){
                        docView.setSelection( null );
                        selection.repaintDirtyRegions();
                    }
                }

                docView.saveLastHorizontalPosition();
                // Success depends only on having a document view, whatever the descent found.
                done = true;
            }
            return done;
        } finally {
            if (lock) {
                WmiModelLock.readUnlock( docModel );
            }
        }
    }

}
