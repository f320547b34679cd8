package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiEightPointResizer;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiNonzoomingResizableContainerView;
import com.tallezo.mathdoc.view.WmiResizeDecorator;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingUtilities;

/**
 * Base class for canvas views that contain 2D views.
 */
public abstract class G2DAbstractCanvasView extends WmiNonzoomingResizableContainerView implements G2DCanvasView {

    /**
     * Title of the resize command, returned by getResizeUpdateName.
     */
    protected static final String RESIZE = "Resize Canvas";

    protected boolean showHorizontalGrid = true;
    protected boolean showVerticalGrid = true;
    protected java.awt.Color backgroundColor = null;
    protected java.awt.Color gridColor = null;
    /**
     * Default grid spacing in pixels. updateView replaces it with a model value of at least 1.
     */
    protected int gridHorizontalSpacing = 50;
    protected int gridVerticalSpacing = 50;
    /**
     * At 1.0 the background is filled with the unchanged composite. At 0 or below the fill is
     * skipped completely.
     */
    protected float opacity = 1.0f;

    // -1 means the selection status has not been determined yet
    protected byte paintSelectionStatus = (byte) 0xFF;
    protected com.tallezo.mathdoc.view.WmiBoundsMarker canvasMarker = null;

    /**
     * Constructor for the view.
     *
     * @param model a canvas model for this view.
     */
    public G2DAbstractCanvasView(com.tallezo.mathdoc.model.WmiModel model,
            WmiMathDocumentView docView) {
        super(model, docView);
    }

    /**
     * Draws the background and grid, then invokes the super
     * class draw method which will call drawChildren.
     *
     * @param g the graphics context used to present this view.
     * @param rendererContext extra drawing information
     * @param area The rectangle that will be drawn.
     */
    public void draw(java.awt.Graphics g, com.tallezo.mathdoc.view.WmiRenderPath rendererContext, java.awt.Rectangle area) {

        // Reset the paint selection image variable to its initial state.
        paintSelectionStatus = (byte) 0xFF;
        // The cast assumes a Graphics2D context. The current antialiasing hint is saved so it can
        // be restored after drawing.
        java.awt.Graphics2D g2 = (java.awt.Graphics2D)g;
        Object hints = g2.getRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING);
        
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

        // draw the background and grid lines
        this.drawCanvas(g2, rendererContext, area);

        // restrict the clip to the bounds of this canvas while drawing the children

        Shape originalClip = g2.getClip();
        // The clip is in the same coordinates as area: this view's position shifted by the render
        // offsets.
        int x = this.x + rendererContext.getHorizontalOffset();
        int y = this.y + rendererContext.getVerticalOffset();

        Rectangle clipArea = new Rectangle(x, y, this.width, this.height);
        // we cannot draw outside the requested area
        SwingUtilities.computeIntersection(area.x, area.y, area.width, area.height, clipArea);
        // computeIntersection writes its result into clipArea. A rectangular existing clip is
        // intersected so the clip never grows. A clip of any other shape is replaced by clipArea.
        if (originalClip instanceof Rectangle) {
            // do not expand the existing clip
            Rectangle orig = (Rectangle)originalClip;
            SwingUtilities.computeIntersection(orig.x, orig.y, orig.width, orig.height, clipArea);
        }
        g2.setClip(clipArea);

        // draw the children and highlighting on this view.
        super.draw(g2, rendererContext, clipArea);

        // The clip and hint are restored so the caller's Graphics state is unchanged for siblings
        // drawn next.
        g2.setClip(originalClip);
        //Restore the Anti Aliasing Quality
        g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, hints);
    }

    /**
     * Draws the children with the graphics context translated by the
     * render path offsets.
     */
    protected void drawChildren(java.awt.Graphics graphics, com.tallezo.mathdoc.view.WmiRenderPath rendererContext, java.awt.Rectangle drawingRect) {
        // Child coordinates are relative to the render offsets, so the context is shifted while
        // children draw and shifted back afterwards.
        int xOffset = rendererContext.getHorizontalOffset();
        int yOffset = rendererContext.getVerticalOffset();

        // translate the graphics context by the render offsets before drawing children
        graphics.translate(xOffset, yOffset);

        super.drawChildren(graphics, rendererContext, drawingRect);

        // restore the graphics context to its previous state.
        graphics.translate(-xOffset, -yOffset);
    }

    /**
     * Returns the deepest 2D view containing the given point.
     *
     * @param loc the point which will grab the view
     */
    public G2DView getChildView2D(Point2D loc) {
        return getChildViewExcluding(this, loc, null);
    }

    /**
     * Returns the front-most direct child 2D view that contains the given
     * point, or null if there is none.
     *
     * @param loc the point which will grab the view
     */
    public com.tallezo.mathdoc.view.WmiPositionedView getChildView(Point loc) {
        // Only direct children are tested, last first, because later children draw on top. Returns
        // null if none contains the point.
        G2DView child2D = null;

        int count = getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            WmiView child = getChild(i);
            if (child instanceof G2DView) {
                if (((G2DView) child).contains(loc)) {
                    child2D = (G2DView) child;
                    break;
                }
            }
        }

        return child2D;
    }

    /**
     * Returns the deepest view containing the given point, skipping the
     * given child.
     *
     * @param loc the point which will grab the view
     * @param sender the requesting view, will be excluded
     */
    public G2DView getChildViewExcluding(Point2D loc, G2DView sender) {
        return getChildViewExcluding(this, loc, sender);
    }

    /**
     * Returns the view that contains the point specified.
     * This method checks all children of the given parent, front-most first,
     * to find one that contains the point specified.
     */
    public static G2DView getChildViewExcluding(G2DCanvasView parent, Point2D loc, G2DView sender) {
        // The front-most containing child wins, and its own getChildView2D result is returned even
        // when that is null. Children behind it are not tried. sender is skipped by identity.
        G2DView deepestChild = null;

        int count = parent.getChildCount();
        for (int i = count - 1; i >= 0; i--) { // This will make sure we properly retrieve the 
            WmiView child = parent.getChild(i); // front render element in case of overlapping         
            if ((child != sender) && (child instanceof G2DView)) {
                if (((G2DView) child).contains(loc)) {
                    // Recursive call into the child to find its deepest view.
                    deepestChild = ((G2DView) child).getChildView2D(loc);
                    break;
                }
            }
        }

        return deepestChild;
    }

    /**
     * Determines all the 2D views that are children of
     * this node and that intersect the given shape, and updates
     * the selection with them.
     *
     * @param geom a converted 2D geometry of the mouse path
     * @param selection a container which will hold all the
     *   intersecting views
     * @param mode specifies how the selection should be updated:
     *   1 adds the matches, 2 removes them.
     */
    public boolean getIntersectingChildViews(Shape geom, WmiAggregateSelection selection, int mode) {
        return getIntersectingChildViews(this, geom, selection, mode);
    }

    /**
     * The following method checks if all children of the
     * parameter containing view intersect a certain shape,
     * if so they will be added to or removed from the input selection.
     *
     * @param geom the search area specified as a shape, this
     *   method will check one by one every child of the view
     *   that intersect it.
     * @param matches the selection to update with the matches found
     * @param mode 1 adds matches found, 2 removes them
     * @return true if any child intersects the shape
     */
    public static boolean getIntersectingChildViews(G2DCanvasView parent, Shape geom, WmiAggregateSelection matches, int mode) {
        // Unlike the point search, every intersecting child is processed, not just the front-most.
        // A mode other than 1 or 2 changes nothing but still returns true on a hit.
        boolean ret = false;
        WmiView tempView = null;
        int count = parent.getChildCount();
        for (int i = count - 1; i >= 0; i--) {
            tempView = parent.getChild(i);
            if (tempView instanceof G2DView) {
                if (((G2DView) tempView).intersects(geom)) {
                    if (mode == SELECTION_ADD) {
                        matches.add(tempView);
                    } else if (mode == SELECTION_SUBTRACT) {
                        matches.remove(tempView);
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * Canvas views are not highlighted.
     */
    public void setHighlightState(int flags) {
// view will not be highlighted.
    }

    // see interface for details

    public void clearHighlightState(int flags) {
// view will not be highlighted.
    }

    /**
     * Called when the size of the parent changes. Does nothing for canvas views.
     */
    public void notifyParentSizeChanged(Rectangle2D parentBounds) {
    }

    /**
     * Does nothing for canvas views.
     */
    public void commitPendingSizeChange() throws WmiNoWriteAccessException, WmiNoUpdateAccessException {
    }

    // see interface for details

    public void notifyViewHierarchyChanged(G2DView sender) {
    }

    /**
     * Returns the outer bounding box of this view
     */
    public Rectangle2D getBounds2D() {
        return this.getBounds();
    }

    /**
     * Draws the background and grid on the view.  Extending classes can
     * override drawBackground to fill the geometric area with the background
     * color, and drawGrid to draw grid lines to that same area.
     *
     * @param originalG2 the graphics context used to present this view.
     * @param rendererContext extra drawing information supplying the offsets
     * @param area the visible rectangle that will be drawn.
     */
    protected void drawCanvas(java.awt.Graphics originalG2, com.tallezo.mathdoc.view.WmiRenderPath rendererContext, java.awt.Rectangle area) {
        // convert the graphics object to be Graphics2D for the 2D drawing calls
        java.awt.Graphics2D g2 = (java.awt.Graphics2D) originalG2;

        // Background and grid are drawn at this view's position shifted by the render offsets.
        int originX = x + rendererContext.getHorizontalOffset();
        int originY = y + rendererContext.getVerticalOffset();

        // check that the current background colour is not fully transparent
        // (if it is, no work needs to be done)
        if (opacity > 0) {
            java.awt.Composite originalComposite = g2.getComposite();
            // SRC_ATOP with alpha blends the fill over existing pixels at the given opacity. The
            // original composite is restored so the grid and children draw unaffected.
            if (opacity < 1.0f) {
                // set the new alpha value for the background fill.
                g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, opacity));
            }

            // draw the background, then reset the composite for further operations
            drawBackground(g2, originX, originY, width, height, backgroundColor);
            g2.setComposite(originalComposite);
        }

        // The grid is drawn even when the background is skipped for zero opacity.
        drawGrid(g2, originX, originY, width, height, gridColor);
    }

    /**
     * Fills the canvas area with the background color.
     *
     * @param g2 the graphics context for this view
     * @param originX x-offset to draw at
     * @param originY y-offset to draw at
     * @param areaWidth the width of the visible rectangle that will be drawn
     * @param areaHeight the height of the visible rectangle that will be drawn
     * @param color the color to draw the background with
     */
    protected void drawBackground(java.awt.Graphics2D g2, int originX, int originY, int areaWidth, int areaHeight, java.awt.Color color) {
        g2.setColor(color);
        g2.fillRect(originX, originY, areaWidth, areaHeight);
    }

    /**
     * Defines the way this class will draw its grid lines
     *
     * @param g2 the graphics context for this view
     * @param originX x-offset to draw at
     * @param originY y-offset to draw at
     * @param areaWidth the width of the visible rectangle that will be drawn
     * @param areaHeight the height of the visible rectangle that will be drawn
     * @param color the grid color for this view
     */
    protected void drawGrid(java.awt.Graphics2D g2, int originX, int originY, int areaWidth, int areaHeight, java.awt.Color color) {
        // Lines start one spacing in from the origin and stop before the far edge. With a width of
        // 120 and spacing 50, vertical lines fall at 50 and 100, and none at 0.
        int endX = 0;
        int endY = 0;

        // set the properties for the grid
        g2.setStroke(new BasicStroke(1.0f));

        // Adding vertical grid lines
        if (showVerticalGrid) {
            g2.setColor(color);
            endX = gridVerticalSpacing;

            // The loop ends only because the spacing is positive, which updateView ensures with
            // its minimum of 1.
            while (endX < areaWidth) {
                // draw the line from top to bottom, then advance to the next position
                g2.drawLine(originX + endX, originY, originX + endX, originY + areaHeight);
                endX += gridVerticalSpacing;
            }
        }

        // Adding horizontal grid lines
        if (showHorizontalGrid) {
            g2.setColor(color);
            endY = gridHorizontalSpacing;

            while (endY < areaHeight) {
                // draw the line from left to right, then advance to the next position
                g2.drawLine(originX, originY + endY, originX + areaWidth, originY + endY);
                endY += gridHorizontalSpacing;
            }
        }
    }

    /**
     * Returns true when this view is marked.
     *
     * @return whether or not this view has been marked
     */
    public boolean isViewMarked() {
        // An undetermined status is treated as not marked.
        if (paintSelectionStatus == -1) {
            // An undetermined status is resolved to 0 and stays 0 until draw resets it.
            paintSelectionStatus = 0;
        }
        return (paintSelectionStatus > 0);
    }

    public java.awt.Cursor getDefaultCursor() {
        return java.awt.Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR);
    }

    public void layoutView() throws WmiNoReadAccessException {
        if (this.isLayoutValid()) {
            // the layout is valid. do nothing.
            return;
        }

        // The size constraint is applied before the superclass lays out children, so they see the
        // constrained size.
        applySizeConstraint(true);

        super.layoutView();
    }

    public void updateView() throws WmiNoReadAccessException {
        // super.updateView runs first. The model's width and height are then truncated to int, so
        // 120.7 becomes 120.
        super.updateView();
        com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet canvasAttrs =
                (com.tallezo.mathdoc.model.graphics2d.G2DCanvasAttributeSet) getModel().getAttributesForRead();
        this.width = (int) canvasAttrs.getWidth();
        this.height = (int) canvasAttrs.getHeight();
        this.backgroundColor = canvasAttrs.getBackgroundColor();
        this.gridColor = canvasAttrs.getGridColor();
        this.showHorizontalGrid = canvasAttrs.isHorizontalGridVisible();
        this.showVerticalGrid = canvasAttrs.isVerticalGridVisible();
        this.gridHorizontalSpacing = (int) canvasAttrs.getHorizontalGridSpacing();
        // A spacing of zero would stop drawGrid from advancing. Negative values are raised to 1 as
        // well.
        this.gridHorizontalSpacing = Math.max(this.gridHorizontalSpacing, 1);    // can't have a spacing of zero.
        this.gridVerticalSpacing = (int) canvasAttrs.getVerticalGridSpacing();
        this.gridVerticalSpacing = Math.max(this.gridVerticalSpacing, 1);    // can't have a spacing of zero.
        this.opacity = canvasAttrs.getOpacity();
    }

    protected WmiResizeDecorator createResizeDecorator(WmiMathDocumentView docview) {
        // Canvases use the eight-point resizer, not WmiThickResizer.
        return new WmiEightPointResizer(docview);
    }

    /**
     * Canvas views draw no contents here.
     *
     * @param g2 the graphics context for this view
     * @param originX x-offset to draw at
     * @param originY y-offset to draw at
     */
    protected void drawContents(java.awt.Graphics g2, int originX, int originY) {
        // just a dummy
    }

    /**
     * The canvas view does not use a resize image.
     */
    protected void createResizeImage() {
        // the canvas view doesn't use a template as other views such as images do.
    }

    protected int getContentsVisibleHeight() throws WmiNoReadAccessException {
        // the contents height is the height stored in the model
        return getModelDimension("height");
    }

    protected int getContentsVisibleWidth() throws WmiNoReadAccessException {
        // the contents width is the width stored in the model
        return getModelDimension("width");
    }

    /**
     * A missing or non-numeric attribute gives 0. Fractional values are truncated by intValue.
     */
    protected int getModelDimension(Object widthHeightTag) throws WmiNoReadAccessException {
        int dimension = 0;
        Object dimensionObj = getModel().getAttributesForRead().getAttribute(widthHeightTag);
        if (dimensionObj instanceof Number) {
            dimension = ((Number) dimensionObj).intValue();
        }
        return dimension;
    }

    /**
     * Retrieves the title string associated with the resize command
     * for this view type.
     *
     * @return the title string
     */
    protected String getResizeUpdateName() {
        return RESIZE;
    }

    /**
     * Containment and intersection use the untransformed bounds, consistent with getTransform
     * returning null.
     */
    public boolean contains(Point2D point) {
        return this.getBounds().contains(point);
    }

    public java.awt.geom.AffineTransform getTransform() {
        return null;
    }

    public boolean intersects(Shape geom) {
        return geom.intersects(this.getBounds());
    }

    /**
     * A null transform returns the plain bounds. Otherwise the result is the integer box enclosing
     * the transformed rectangle, rounded outward by getBounds.
     */
    public Rectangle2D getTransformedBounds(AffineTransform transform) {
        Rectangle2D rect = this.getBounds();
        if (transform != null) {
            rect = (new GeneralPath(rect)).createTransformedShape(transform).getBounds();
        }
        return rect;
    }



}
