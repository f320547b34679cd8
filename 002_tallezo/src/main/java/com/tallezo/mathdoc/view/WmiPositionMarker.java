package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Defines the interface for the position marker that is displayed
 * when a document is active and ready to receive keyboard input.
 */
public interface WmiPositionMarker {
    /**
     * Sets the position of the <code>WmiPositionMarker</code>. This method
     * will not check to see if the marker needs to be repositioned, but if
     * the marker is currently visible, then only the "dirty" parts will be
     * repainted.
     *
     * @param model the model the marker is in or over
     * @param pos the position within the model that the marker should be
     * placed at
     */
    public void updateMarkerPosition(WmiModel model, int pos) throws WmiNoReadAccessException;

    /**
     * Updates the position for the <code>WmiPositionMarker</code> if its
     * caret model is dirty.
     */
    public void resync() throws WmiNoReadAccessException;

    /**
     * Gets the view in which this <code>WmiPositionMarker</code> is or over.
     * Will return <code>null</code> if the marker is not in/over a view.
     *
     * @return the <code>WmiView</code> that the <code>WmiPositionMarker</code>
     * is in or over
     */
    public WmiPositionedView getView();

    /**
     * Fetches the model position of this <code>WmiPositionMarker</code>. If
     * the <code>WmiPositionMarker</code> is not attached to a <code>WmiView</code>,
     * the returned <code>WmiModelPosition</code> is invalid.
     *
     * @return the model position of the <code>WmiPositionMarker</code>.
     */
    public WmiModelPosition getModelPosition();


    /**
     * Gets the offset for this <code>WmiPositionMarker</code>. The
     * offset represent where the marker is located relative to the view
     * in which it is attached.
     *
     * @return the offset of the <code>WmiPositionMarker</code>. -1
     * is returned if the <code>WmiPositionMarker</code> is not attached
     * to a view.
     */
    public int getOffset();

    /**
	 * Determines whether the <code>WmiPositionedView</code> that corresponds to
	 * this <code>WmiPositionMarker</code> is read-only.
	 *
	 * @return <code>true</code> if it is not permissible to change the position
	 * (or contents) of the <code>WmiPositionMarker</code>; or
	 * <code>false</code> otherwise.
	 * @throws WmiNoReadAccessException if the <code>WmiPositionMarker</code>
	 * is no longer in a document
	 */
	public boolean isReadOnly() throws WmiNoReadAccessException;

    /**
     * Hides the <code>WmiPositionMarker</code>.
     */
    public void hide();

    /**
     * Shows the <code>WmiPositionMarker</code>.
     */
    public void show();

    /**
     * Determines if the <code>WmiPositionMarker</code> is currently
     * visible. A marker is "visible" if it has been explicitly shown
     * using the <code>show()</code> method. This OVERRIDES
     * the visibility state of the document with which the view is
     * associated.
     *
     * @return <code>true</code> is the position marker is visible;
     * or <code>false</code> otherwise.
     */
    public boolean isVisible();

    /**
     * Paints the <code>WmiPositionMarker</code>.
     *
     * @param g the <code>Graphics</code> object to perform the painting
     * on.
     */
    public void paint(Graphics g);

    /**
     * Gets the <code>WmiViewPath</code> that represents this
     * position marker.
     *
     * @return A WmiViewPath object representing the position of this
     *  marker within its view.
     */
    public WmiViewPath getViewPath() throws WmiNoReadAccessException;


    /**
     * Get the bounding rectangle of the position marker
     * @return A bounding rectangle for the position marker
     */
    public Rectangle getBounds();

    /**
     * Attempt to scroll to make the position marker
     * visible
     */
    public void scrollVisible();

    /**
     * Attempt to scroll such that the position marker
     * is at the top of the display.
     */
    public void scrollToTop();
}
