package com.tallezo.mathdoc.view;

import java.awt.event.MouseEvent;

/**
 * A view that can handle mouse events.
 */
public interface WmiContainerView {

    /**
     * Handles when a mouse is clicked in this view
     *
     * @param e
     *       The mouse event
     */
    public abstract void onMouseClicked(MouseEvent e);

    /**
     * Handles when a mouse is being dragged in this view
     *
     * @param e
     *       The mouse event
     */
    public abstract void onMouseDragged(MouseEvent e);

    /**
     * Handles when the mouse leaves this view.
     */
    public abstract void onMouseExited(MouseEvent e);

    /**
     * Handles when the mouse moves over this view with no button pressed.
     */
    public abstract void onMouseMoved(MouseEvent e);

    /**
     * Handles when a mouse is pressed in this view
     *
     * @param e
     *       The mouse event
     */
    public abstract void onMousePressed(MouseEvent e);

    /**
     * Handles when a mouse is released in this view
     *
     * @param e
     *       The mouse event
     */
    public abstract void onMouseReleased(MouseEvent e);

    /**
     * Sets or clears this view's focus.
     */
    public abstract void setFocus(boolean hasFocus);

    /**
     * Places the position marker at the given offset within this view.
     */
    public abstract void setPositionMarker(int pos);
}
