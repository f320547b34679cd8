package com.tallezo.mathdoc.view;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * A view that holds part of a document in an area of its own that can be
 * scrolled: the document view itself, or a sub-container inside it. Carets,
 * selections and scrolling are placed relative to the enclosing container.
 */
public interface WmiScrollableContainerView extends WmiCompositeView, WmiPositionedView {

    /**
     * Returns <code>true</code> if this container is the document view itself.
     */
    public boolean isDocumentView();

    /**
     * Returns the origin of the contents inside the container (for example past
     * a border).
     */
    public Point getContainerOffset();

    /**
     * Returns the part of the container currently visible.
     */
    public Rectangle getVisibleRect();

    /**
     * Scrolls the container so that the given position is at its top left.
     * @param x Horizontal position to scroll to; negative for the leftmost position.
     * @param y Vertical position to scroll to; negative for the topmost position.
     */
    public void setScrollPosition(int x, int y);
}
