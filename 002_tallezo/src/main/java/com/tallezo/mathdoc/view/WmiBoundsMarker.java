package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiDocumentScroller;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.util.RuntimePlatform;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * <p>This Marker implementation provides the basic common code for both the cursor and selection
 * implementations where the visual location is marked by a simple boundary around the perimeter.
 * </p>
 *
 */
public abstract class WmiBoundsMarker implements WmiPositionMarker {

    protected WmiMathDocumentView docView;

    private WmiPositionedView positionedView = null;

    protected int left = 0;
    protected int top = 0;
    protected int height = 0;
    protected int width = 0;

    private boolean visible = false;


    protected WmiBoundsMarker(WmiMathDocumentView view) {

        docView = view;
    }

    /**
     * Draw the boundry for the given rectangle, adjusting the size of the rectangle
     * @param g the graphic context to draw through
     * @param xPos the actual x position to draw the rectangle at
     * @param yPos the actual y position to draw the rectangle at
     * @param xSize the x size to draw the rectangle at
     * @param ySize the y size to draw the rectangle at
     */
    public void drawBounds(Graphics g, int xPos, int yPos, int xSize, int ySize) {
        // AWT drawRect covers width + 1 by height + 1 pixels, so 1 is subtracted to keep the
        // outline inside xSize by ySize.
        g.drawRect(xPos, yPos, xSize - 1, ySize - 1);
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiMarker#updateView(com.tallezo.mathdoc.view.WmiPositionedView)
     */
    public void updateView(WmiPositionedView view) {
        this.positionedView = view;

        height = positionedView.getHeight();
        width = positionedView.getWidth();

        Point pt = WmiViewUtil.getAbsoluteOffset(positionedView);
        left = pt.x;
        top = pt.y;
        // The active container follows the marked view's enclosing scrollable container, as it
        // does for the caret.
        WmiScrollableContainerView c = WmiViewUtil.findEnclosingContainer(positionedView);
        if (c != null) {
            docView.setActiveContainer(c);
        }
        // Listeners are notified only after every bounds field has been updated.
        docView.notifyMarkerPositionChanged();
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiMarker#getBounds()
     */
    public Rectangle getBounds() {
        // The bounds come from the last updateView. paint refreshes left and top, but not width or
        // height.
        return new Rectangle(left, top, width, height);
    }

    /**
     * Gets the position of the caret within the model.
     *
     * @return  the position of the caret.
     */
    public WmiModelPosition getModelPosition() {
        WmiModelPosition position = null;
        if (positionedView != null) {
            WmiModel model = positionedView.getModel();
            // The offset here is always 0.
            position = new WmiModelPosition(model, getOffset());
        }

        return position;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiPositionMarker#getViewPath()
     */
    public WmiViewPath getViewPath() {
        WmiViewPath path = null;

        // A hidden marker reports no view path.
        if (visible && positionedView != null) {
            path = new WmiViewPath(positionedView);
        }
        return path;
    }

    /**
     * This routine is responsible for making the positionedView
     * associated with the cursor in-visible
     *
     */
    public void hide() {
        visible = false;
        if (positionedView instanceof WmiContainerView) {
            ((WmiContainerView)positionedView).setFocus(false);
        }
        docView.setFocusedView(null);
        // redraw one pixel beyond the right and bottom of the bounds
        // to get rid of smears
        docView.repaint(new Rectangle(left, top, width + 1, height + 1));
    }

    /**
     * reports whether the cursor is visible
     */
    public boolean isVisible() {
        return visible;
    }

    /**
     * @return whether the current selection is locked to prevent editing.
     *
     * @throws com.tallezo.mathdoc.exception.WmiNoReadAccessException
     * @todo if the cursor/selection is over an embedded object, this should base the
     *       lock state in the orientation and locked state of the parent region.
     */
    public boolean isReadOnly() throws WmiNoReadAccessException {
        boolean readonly = false;

        if (positionedView != null) {
            WmiModel model = positionedView.getModel();

            if (model != null) {
                WmiMathDocumentModel docModel = model.getDocument();

                if (docModel != null) {
                    // The position is read-only only when the document reports the model as not
                    // mutable. A missing model or document gives false.
                    readonly = !docModel.isMutableModel(model);
                }
            }
        }

        return readonly;
    }

    /**
     * This routine is responsible for fetching the characteristics of the
     * positionedView being highlighted by the selection from the positionedView,
     * and drawing the bounds around it.
     */
    public void paint(Graphics g) {
        if (visible && positionedView != null && positionedView.getModel() != null) {
            Point pt = WmiViewUtil.getAbsoluteOffset(positionedView);
            left = pt.x;
            top = pt.y;

            // The caller's colour is restored after drawing, so later painting is unaffected.
            Color saveColour = g.getColor();

            // On Mac the outline is always gray. Elsewhere it uses document colour 4.
            Color drawColour = (RuntimePlatform.isMac()? Color.GRAY : docView.getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX));

            g.setColor(drawColour);
            drawBounds(g, left, top, width, height);
            g.setColor(saveColour);
        }
    }

    public void scrollVisible() {
        WmiDocumentScroller.scrollVisible(docView, getBounds());
    }

    public void scrollToTop() {
        WmiDocumentScroller.scrollToTop(docView, getBounds());
    }

    /**
     * <p>Show the marker to indicate the current position in the document.  Subclass should
     * perform any visualization necessary to have the marker visible.  For example, the Cursor subclass
     * will cause the cursor to blink.
     * </p>
     */
    public void show() {
        visible = true;
        // Without a view, the focused view is left unchanged.
        if (positionedView != null) {
            docView.setFocusedView(positionedView);
        }
    }

    /**
     * Gets the view containing the marker
     *
     * @return the view containing the cursor
     */
    public WmiPositionedView getView() {
        return positionedView;
    }


    /**
     * Gets position of the marker within the view
     *
     * @return  the position within the <code>WmiPositionedView</code>
     */
    public int getOffset() {
        // @todo is there an equivalent for 'offset'?
        return 0;
    }

    public void resync() throws WmiNoReadAccessException {
        if (positionedView != null) {
            WmiModel model = positionedView.getModel();
            if (model != null) {
                // Views may have been released and rebuilt since, so the current view is looked up
                // again from the model at offset 0. If that lookup does not give a positioned
                // view, the old one is kept.
                WmiView temp = WmiViewUtil.modelToView(positionedView.getDocumentView(), model, 0);
                if (temp instanceof WmiPositionedView) {
                    updateView((WmiPositionedView)temp);
                }
            }
        }
        // The marker is shown even when no view could be resolved.
        show();
    }

    public void updateMarkerPosition(WmiModel model, int offset) throws WmiNoReadAccessException {

    }
}
