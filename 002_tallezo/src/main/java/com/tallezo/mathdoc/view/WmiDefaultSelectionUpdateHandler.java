/*
 * Applies a stored selection to a document view, and first moves the position there if one was
 * given. Callers build it with a view, a selection and an optional position, may turn scrolling
 * off, then call updatePosition.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelPosition;

public class WmiDefaultSelectionUpdateHandler implements WmiPositionUpdateHandler {

    private WmiMathDocumentView docView;
    private WmiSelection selection;
    private WmiModelPosition position;
    private boolean autoscroll = true;


    public WmiDefaultSelectionUpdateHandler(WmiMathDocumentView docView, WmiSelection selection, WmiModelPosition position) {
        this.docView = docView;
        this.selection = selection;
        this.position = position;
    }

    public WmiDefaultSelectionUpdateHandler(WmiMathDocumentView docView, WmiSelection selection) {
        this(docView, selection, null);
    }

    /**
     * Sets whether the view scrolls after updating the position.
     *
     * @param state true to scroll
     */
    public void setAutoscroll(boolean state) {
        this.autoscroll = state;
    }

    @Override
    public void updatePosition() throws WmiNoReadAccessException {
        if (position != null) {
            // The second argument is 1 when autoscroll is on and 0 when it is off, and autoscroll
            // starts as on.
            docView.updatePosition(position,  autoscroll ? 1 : 0);
        }
        // The selection is set even without a position, so the two-argument constructor only
        // replaces the selection.
        docView.setSelection(selection);
    }

}
