package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DModel;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiArrayCompositeView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.BasicStroke;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Composite 2D view whose children are G2DViews placed in this view's object space. The transform
 * maps that space into the parent's space, and the bounds are cached in parent space until they
 * are invalidated.
 */
public abstract class G2DAbstractCompositeView extends WmiArrayCompositeView implements G2DView, G2DCompositeView, G2DMutableView {

    protected G2DGraphicsState gstate;
    protected G2DSpatialState spatial;
    protected AffineTransform transform;
    protected Rectangle2D bounds;
    protected int highlight;

    public G2DAbstractCompositeView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView, null);
    }

    public G2DAbstractCompositeView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parentView) {
        super(model, docView, parentView);
    }

    /**
     * Children are drawn after the transform is concatenated, so their coordinates are read in
     * this view's object space.
     */
    public void draw(Graphics g, WmiRenderPath rp, Rectangle clip) {
        Graphics2D g2d = (Graphics2D) g;

        // Apply the graphics state, if one was set.
        if (gstate != null) {
            gstate.saveState(g2d);
        }

        // apply the relative transform for this view
        AffineTransform savedTransform = null;
        if (transform != null) {
            savedTransform = g2d.getTransform();
            g2d.transform(transform);
        }

        super.draw(g, rp, clip);

        // The bounds are in parent space, so the transform is undone before the highlight
        if (savedTransform != null) {
            g2d.setTransform(savedTransform);
        }

        // If this view is highlighted (bit 1 of the highlight state), draw the
        // highlight last, so that it is drawn on top of the content
        if ((highlight & HIGHLIGHT_SELECTED) != 0) {
            // Get the highlight color (color index 4) from the document view
            g2d.setColor(getDocumentView().getColor(WmiMathDocumentView.SELECTION_BACKGROUND_COLOR_INDEX));
            drawHighlight(g2d);
        }

        // Restore the local graphics state, if one was set.
        if (gstate != null) {
            gstate.restoreState(g2d);
        }
    }

    /**
     * Draws the cached bounds with a 10-unit stroke, and the stroke is not reset here. Coordinates
     * are truncated to int, so x = 2.7 draws at 2.
     */
    protected void drawHighlight(Graphics2D g2d) {
        Rectangle2D r = getBounds2D();

        // Draw the rectangle
        g2d.setStroke(new BasicStroke(10));
        g2d.drawRect((int) r.getX(), (int) r.getY(), (int) r.getWidth(), (int) r.getHeight());
    }
    
    /**
     * Bounds are computed only when the layout was invalid and nothing is cached. A bounds value
     * set by updateView from the model is kept as it is.
     */
    public void layoutView() throws WmiNoReadAccessException {
        if (!isLayoutValid()) {
            super.layoutView();

            // Accumulate the bounds of the graphics in the view.
            // Use the view's transform to relate the bounds of the
            // view's object space to its parent.
            if (bounds == null) {
                bounds = computeBounds();
            }
        }
    }

    protected Rectangle2D computeBounds() {
        return getTransformedBounds(null);
    }

    /**
     * Any invalidation, whatever the mask, drops the cached bounds so they are recomputed on next
     * use.
     */
    public void invalidate(int mask) {
        bounds = null;
        super.invalidate(mask);
    }
    
    /**
     * Gets the G2DView that contains the specified point as a direct child of this G2DView
     * If no such G2DView exists, null is returned
     * @param point the Point to get the owning G2DView for
     * @return the owning G2DView for the specified Point, or null if no such owner exists
     */
    public WmiPositionedView getChildView(Point point) {
        return super.getChildView(point);
    }

    /**
     * Gets the G2DView that contains the specified point as a child of this G2DView
     * @param point the Point2D to get the owning G2DView for
     * @return the owning G2DView for the specified Point2D, or null if no such owner exists
     */
    public G2DView getChildView2D(Point2D point) {
        //perform the aggregate view child search
        Point2D.Double transr = new Point2D.Double();
        // Each call descends one level: the point is mapped into this view's space, and the found
        // child resolves it further in its own space. A leaf G2DAbstractView returns itself, which
        // ends the recursion. The result is null when no child contains the point.
        G2DView containingChild = this.getContainingChild(point, transr);

        //recurse if necessary
        if (containingChild != null) {
            containingChild = containingChild.getChildView2D(transr);
        }

        return containingChild;
    }

    /**
     * Maps the point through the inverse transform into trans, or into a fresh point when trans is
     * null, so a caller passing trans receives the child-space point. Children are searched from
     * last to first, so the last-drawn child wins where children overlap.
     */
    private G2DView getContainingChild(Point2D point, Point2D trans) {
        G2DView containingChild = null;

        //get the point translated into child space
        Point2D transr = trans;
        if (transr == null) {
            transr = new Point2D.Double();
        }
        if (this.transform != null) {
            try {
                this.transform.inverseTransform(point, transr);
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
            }
        } else {
            transr.setLocation(point);
        }

        //check each child to see if it contains the point
        //loop backwards to get the top-most child
        for (int i = this.getChildCount() - 1; i >= 0; i--) {
            G2DView child = (G2DView) this.getChild(i);
            if (child.contains(transr)) {
                containingChild = child;
                break;
            }

        }
        return containingChild;
    }

    /**
     * Get the AffineTransform that relates this composite view to it's parent.
     * @return the relative AffineTransform
     */
    public AffineTransform getTransform() {
        return transform;
    }

    /**
     * Get the Rectangle2D that represents the bounds of this G2DCompositeView
     * @return the Rectangle2D
     */
    public Rectangle2D getBounds2D() {
        if (bounds == null) {
            bounds = computeBounds();
        }
        return bounds;
    }

    /**
     * Get the Rectangle that represents the bounds of this G2DView
     * @return the Rectangle
     */
    public final Rectangle getBounds() {
        return this.getBounds2D().getBounds();
    }

    /**
     * Gets the Rectangle2D that represents the union of the bounds of this
     * G2DCompositeView's children, each transformed by this view's transform
     * @param tx the transform applied to the union, or null
     * @return the transformed G2DView bounds
     */
    public Rectangle2D getTransformedBounds(AffineTransform tx) {
        // Each child's bounds are mapped by this view's transform, so the union is expressed in
        // the parent's space.
        Rectangle2D.Float resultRect = new Rectangle2D.Float();

        for (int i = 0; i < getChildCount(); i++) {
            G2DView childView = (G2DView) getChild(i);
            Rectangle2D childRect = childView.getTransformedBounds(this.transform);
            if (i == 0) {
                resultRect.setRect(childRect);
            } else {
                Rectangle2D.union(resultRect, childRect, resultRect);
            }
        }

        if (tx != null) {
            return tx.createTransformedShape(resultRect).getBounds2D();
        }
        return resultRect;
    }

    /**
     * True only when a direct child contains the point after it is mapped into this view's space.
     */
    public boolean contains(Point2D point) {
        return getContainingChild(point, null) != null;
    }

    /**
     * Determines whether or not the given shape intersects with any 
     * of this composite view's children
     * @param shape the Shape to test for intersection
     */
    public boolean intersects(Shape shape) {
        // The shape is moved into local space with the inverse transform, the same space the
        // children's geometry uses. A singular transform yields false rather than an exception.
        Shape s = null;

        try {
            if (this.transform == null) {
                s = shape;
            } else if (shape instanceof Rectangle2D) {
                // transform the shape into local space
                s = transformRectangle((Rectangle2D) shape);
            } else {
                AffineTransform inv = this.transform.createInverse();
                s = inv.createTransformedShape(shape);
            }
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            return false;
        }

        //check each child to see if it intersects the shape
        for (int i = 0; i < this.getChildCount(); i++) {
            G2DView child = (G2DView) this.getChild(i);
            if (child.intersects(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Transforms the given rectangle using the inverse of the current AffineTransform 
     * of this composite view
     * @param rect the Rectangle2D to transform
     * @return the resultant Rectangle transformed by the inverse of this view's AffinteTransform;
     *         this will either be a Rectangle or a Path2D
     * @throws NoninvertibleTransformException if the transform of the rectangle failed because
     *         the transform matrix (this composite view's transform) is singular
     */
    private Shape transformRectangle(Rectangle2D rect) throws NoninvertibleTransformException {
        AffineTransform inv = this.transform.createInverse();
        return inv.createTransformedShape(rect);
    }

    /**
     * Highlight is a bit mask: set ORs bits in, and clear removes only the given bits. For
     * example, setting 3 and then clearing 1 leaves 2, which draw() does not render because it
     * tests bit 1 only.
     */
    public void setHighlightState(int state) {
        highlight |= state;
    }

    public void clearHighlightState(int state) {
        highlight &= (~state);
    }

    /**
     * Writes only the spatial state to the model. A transform given through setPendingTransform
     * alone is not part of what is committed.
     */
    public void commit() throws WmiNoWriteAccessException {
        G2DModel model = (G2DModel) this.getModel();
        model.setSpatialState(spatial);
    }

    public G2DSpatialState getPendingSpatialState() {
        return (this.spatial != null) ? this.spatial : new G2DSpatialState();
    }

    public AffineTransform getPendingTransform() {
        return (this.spatial != null) ? this.spatial.getTransform() : new AffineTransform();
    }

    /**
     * Keeps transform in step with the new spatial state. spatialState must be non-null.
     */
    public void setPendingSpatialState(G2DSpatialState spatialState) {
        this.spatial = spatialState;
        this.transform = spatialState.getTransform();
    }

    public void setPendingTransform(AffineTransform af) {
        this.transform = af;
    }

    public void addViewUpdateListener(G2DViewUpdateListener listener) {
    // do NoOP for this base implementation
    }

    public void removeViewUpdateListener(G2DViewUpdateListener listener) {
    // do NoOP for this base implementation
    }

    public void setPendingData(GfxMutableArray gdata) {
    // do NoOP for this base implementation
    }

    public GfxMutableArray getPendingData() {
        return null;
    }

    /** 
     * Performs model data-binding for this composite view: reads the graphics state,
     * spatial state and bounds from the model, then updates the child views.
     * 
     * @throws WmiNoReadAccessException
     * 
     */
    public void updateView() throws WmiNoReadAccessException {
        G2DModel model = (G2DModel) getModel();

        this.gstate = createCompatibleGraphicsState(model);

        // The transform is replaced only when the model has a spatial state; otherwise the
        // previous transform stays.
        this.spatial = model.getSpatialStateForRead();
        if (this.spatial != null) {
            this.transform = spatial.getTransform();
        }

        // Bounds come from the model, so layoutView recomputes them only if this value is null.
        this.bounds = model.getBounds2D();
        super.updateView();
    }

    /** 
     * Gets a G2DGraphicsState instance that is compatible with this helper.
     * 
     * @param model The model instance
     *
     * @return a G2DGraphicsState instance that is compatible with this helper.
     */
    protected G2DGraphicsState createCompatibleGraphicsState(G2DModel model)
        throws WmiNoReadAccessException {

        G2DGraphicsState gstate = G2DGraphicsStateFactory.getInstance().readAttributesFromModel(model);
        return gstate;
    }

}
