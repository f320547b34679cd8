package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DCompositeView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Base painter for graphics selection handles. It caches canvas geometry that stays valid only
 * until the next resync.
 */
public abstract class G2DAbstractViewHighlighter implements G2DViewHighlighter {

    private G2DCompositeView parent;
    private G2DCanvasView canvas;
    private transient Rectangle2D canvasAbsBounds;
    private transient AffineTransform transformCanvasToParent;
    private transient Rectangle2D bounds;
    private boolean isCentering = false;
    private boolean boundsModified = false;
    private boolean visible = true;

    /**
     * Creates a new view highlighter with the given parent to be drawn
     * on the given canvas.
     * 
     * @param parent The parent of the view being highlighted.
     * @param canvas The canvas the view is to be drawn on.
     */
    public G2DAbstractViewHighlighter(G2DCompositeView parent, G2DCanvasView canvas) {
        this.parent = parent;
        this.canvas = canvas;
        // Fills canvasAbsBounds, which repaintView and paint need. The bounds field stays null
        // until setBounds is called.
        this.resync();
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#repaintView()
     */
    public void repaintView() {
        this.canvas.getDocumentView().repaint(this.canvasAbsBounds.getBounds());
    }

    /**
     * If the selected view(s) has changed size, position or any other
     * metric usually taken into account when making a handler,
     * then you must refresh. This can occur, for example, if the
     * view is moved or resized while still selected.
     * <p>
     * This will net reset the information for the view parent, nor
     * the attached canvas. If the view has eventually become
     * replaced by an identical view (including size, position, etc.)
     * one must create a new handler for that view.
     */
    public void resync() {
        // This is a snapshot. If the canvas moves or resizes, resync must run again or the repaint
        // area and hotspot offsets go stale.
        Point absOffsets = WmiViewUtil.getAbsoluteOffset(this.canvas);
        this.canvasAbsBounds = new Rectangle(absOffsets.x, absOffsets.y, this.canvas.getWidth(), this.canvas.getHeight());
        this.transformCanvasToParent = WmiViewUtil.createCOBMatrix(this.canvas, this.parent);
    }

    /**
     * Returns the transform from the canvas to the parent containing
     * the view.
     * 
     * @return The transform for parent COB.
     */
    protected AffineTransform getTransformCanvasToParent() {
        return this.transformCanvasToParent;
    }

    /**
     * @see java.awt.Shape#getBounds()
     */
    public final Rectangle getBounds() {
        // Rounds the cached bounds out to integers. It fails while no bounds have been set yet.
        return getBounds2D().getBounds();
    }

    /**
     * @see java.awt.Shape#getBounds2D()
     */
    public Rectangle2D getBounds2D() {
        return this.bounds;
    }


    /**
     * Updates the bounds of the object.
     * 
     * @param bounds The new bounds in canvas coordinates.
     */
    public void setBounds(Rectangle2D bounds) {
        // Changes made while centering are not counted as user edits, so areBoundsModified stays
        // false for them.
        if(!isCentering()) {
            boundsModified = true;
        }
        setBounds(bounds, true);
    }

    /**
     * Updates the bounds of this primitive which, in particular, to be associated
     * with the raw view bounds.  The boolean determines if it should be updated
     * with the current bounds.  For example, we call this method with false when
     * the "centerInBounds" is called to prevent resetting the old bounds.
     * 
     * @param c The new raw view bounds for this primitive.
     * @param updateBounds if the bounds should be updated with the raw view bounds.
     */
    protected void setBounds(Rectangle2D c, boolean updateBounds) {
        if (updateBounds) {
            // Subclasses receive the previous bounds before the field is replaced. On the first
            // call the previous bounds are null.
            handleBoundsUpdate(this.bounds, c);
        }
        // Cloned so later changes to the caller's rectangle do not alter the stored bounds.
        this.bounds = (Rectangle2D)c.clone();
        if (updateBounds) {
            this.repaintView();
        }
    }

    /**
     * @return The canvas on which this highlighter is attached (and
     * in which the view is found).
     */
    public G2DCanvasView getCanvas() {
        return canvas;
    }

    /**
     * Creates the "bound hotspots" used to manipulate the view.  These hotspots
     * are often the points at the boundary of the view.
     * 
     * @param r  The bounding rectangle to use.
     * @param t  The transform to apply to the hotspot positions.
     */
    public void setBoundHotspotPositions(Rectangle2D r, AffineTransform t) {
    // This method is often overridden by a particular implementation to do something.
    }

    /**
     * Centers the view in the specified bounds.  This is generally done only on the
     * initial display of the view (where the view is inserted).
     *
     * @param r     The  incoming bounds.
     * @param data  The spatial information to update.
     */
    public void centerInModelBounds(Rectangle2D r, G2DSpatialState data) {
        // The flag stays set across both calls. Resizes made during centering therefore do not set
        // boundsModified.
        this.isCentering = true;

        try {
            this.setBounds(r);
            this.setSpatialState(data);
        }
        finally {
            // Cleared in finally so an exception cannot leave later setBounds calls treated as
            // centering.
            this.isCentering = false;
        }
    }

    /**
     * Invoked when the view bounds have been modified.
     * 
     * @param oldBounds The original bounds (in canvas coordinates).
     * @param newBounds The new bounds (in canvas coordinates).
     */
    protected abstract void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds);

    /**
     * @return Whether bounds information is currently being updated.
     */
    protected boolean isCentering() {
        return this.isCentering;
    }

    /**
     * @return Whether the bounds of the view have been changed by the
     * user since the last commit.
     */
    protected boolean areBoundsModified() {
        return this.boundsModified;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#commit()
     */
    public void commit() throws WmiNoWriteAccessException {
        // Marks the current bounds as the committed baseline for areBoundsModified.
        this.boundsModified = false;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#getBottomBoundary(int)
     */
    public int getBottomBoundary(int offset) {
        return 0; // Unused by the graphics views at the moment
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#getLeftBoundary(int)
     */
    public int getLeftBoundary(int offset) {
        return 0; // Unused by the graphics views at the moment
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#getRightBoundary(int)
     */
    public int getRightBoundary(int offset) {
        return 0; // Unused by the graphics views at the moment
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#getTopBoundary(int)
     */
    public int getTopBoundary(int offset) {
        return 0; // Unused by the graphics views at the moment
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#intersect(int, int, int, int)
     */
    public Rectangle[] intersect(int x, int y, int width, int height) {
        return null; // Unused by the graphics views at the moment
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#isInsideHighlight(Point)
     */
    public boolean isInsideHighlight(Point pos) {
        return this.contains(pos);
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#setVisible(boolean)
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#isVisible()
     */
    public boolean isVisible() {
        return this.visible;
    }


    /**
     * Forces a paint of all hotspots for the view.  This method is
     * invoked by the <code>paint</code> method to actually do the
     * drawing.
     * 
     * @param g The graphics to use for drawing the hotspots.
     */
    protected abstract void paintAllHotspots(Graphics g);

    /**
     * Paints this handler feedback.
     * 
     * @param g The graphics context on which to do the painting.
     */
    public void paint(Graphics g) {
        if (!this.isVisible()) {
            return;
        }

        // The handlers are always drawn in absolute coordinates, so 
        // start by adjusting the position in the graphics context
        // align with the canvas.
        Graphics2D g2 = (Graphics2D)g;
        // A rectangular clip is narrowed to the canvas area. Any other clip shape is replaced by
        // the canvas rectangle for the duration of the paint.
        Shape clip = g2.getClip();
        if (clip instanceof Rectangle) {
            g2.setClip(this.canvasAbsBounds.getBounds().intersection((Rectangle)clip));
        }
        else {
            g2.setClip(this.canvasAbsBounds);
        }

        // Hotspot positions are canvas-relative. Example: for a canvas at (100, 50), a hotspot at
        // (10, 10) paints at (110, 60).
        g2.translate(this.canvasAbsBounds.getX(), this.canvasAbsBounds.getY());

        this.paintAllHotspots(g2);

        // The translation and clip are undone in reverse order so the caller's graphics state is
        // restored.
        g2.translate(-this.canvasAbsBounds.getX(), -this.canvasAbsBounds.getY());
        g2.setClip(clip);
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiHighlightPainter#getDrawingLayer()
     */
    public int getDrawingLayer() {
        return 1;
    }
    
    /**
     * The test is inclusive within 2 units on each axis. Example: draw location (10, 10) accepts x
     * and y in 8..12, a 5-unit square like HOTSPOT_SIZE.
     */
    protected static boolean inHotspotRange(Point2D p1, Point2D p2) {
    	return Math.abs(p1.getX() - p2.getX()) <= 2 &&
	       Math.abs(p1.getY() - p2.getY()) <= 2;
    }
}
