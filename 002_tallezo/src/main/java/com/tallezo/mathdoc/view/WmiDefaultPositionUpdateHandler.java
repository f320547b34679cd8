package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelPosition;

public class WmiDefaultPositionUpdateHandler implements WmiPositionUpdateHandler {

    protected WmiMathDocumentView docView;
    private WmiModelPosition position;
    /**
     * By default the view scrolls and the selection is cleared.
     */
    private boolean autoscroll = true;
    private boolean clearSelection = true;

    public WmiDefaultPositionUpdateHandler(WmiMathDocumentView docView, WmiModelPosition position) {
        this.docView = docView;
        this.position = position;
    }

    /**
     * Sets whether the view scrolls after updating the position.
     *
     * @param state true to scroll
     */
    public void setAutoscroll(boolean state) {
        this.autoscroll = state;
    }

    /**
     * Sets whether the selection is cleared after updating the position.
     *
     * @param state true to clear the selection
     */
    public void setClearSelection(boolean state) {
        this.clearSelection = state;
    }

    @Override
    public void updatePosition() throws WmiNoReadAccessException {
        // The view takes the scroll choice as an int flag, 1 to scroll and 0 not to. The selection
        // is cleared only after the position has moved.
        docView.updatePosition(position, autoscroll ? 1 : 0);
        if (clearSelection) {
            docView.setSelection(null);
        }
    }

    protected WmiModelPosition getPosition() {
        return this.position;
    }
    protected void setPosition(WmiModelPosition pos) {
        this.position = pos;
    }
}
