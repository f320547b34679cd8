package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.intersection.G2DIntersection;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DPrimitiveFactory;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * View that draws a single G2DDrawingPrimitive. Drawing, bounds and hit testing all go through
 * that primitive, so it must be non-null before any of them runs.
 */
public class G2DPrimitiveView extends G2DAbstractMutableView implements G2DBoundaryView {

    protected G2DDrawingPrimitive primitive;

    protected G2DPrimitiveView(WmiModel model,
                               WmiMathDocumentView docView) {
        this(model, docView, null, null);
    }

    protected G2DPrimitiveView(WmiModel model,
                                   WmiMathDocumentView docView,
                                   WmiCompositeView parentView) {
        this(model, docView, parentView, null);
    }

    public G2DPrimitiveView(WmiModel model,
                            WmiMathDocumentView docView,
                            G2DDrawingPrimitive primitive) {
        this(model, docView, null, primitive);
    }

    /**
     * The shorter constructors pass a null primitive. Every method below dereferences the
     * primitive field.
     */
    public G2DPrimitiveView(WmiModel model,
                            WmiMathDocumentView docView,
                            WmiCompositeView parentView,
                            G2DDrawingPrimitive primitive) {
        super(model, docView, parentView);
        this.primitive = primitive;
    }

    /**
     * Draws the primitive.
     * 
     * @param state - the default view state to apply to the primitive.
     */
    public void drawContents(Graphics2D g2, G2DGraphicsState state) {
        // With no state, only the outline is drawn and no fill or outline settings are copied into
        // g2.
        if (state != null) {
            // Fill is drawn before the outline so the outline stays on top. Each part is drawn
            // only when the state reports it applies to this view.
            if (state.copyFillStateIntoGraphics(this, g2)) {
                this.drawFill(g2);
            }

            if (state.copyOutlineStateIntoGraphics(this, g2)) {
                this.drawOutline(g2);
            }
        }
        else {
            this.primitive.drawOutline(g2, this);
        }
    }

    /**
     * Draws the outline of the primitive.
     */
    public void drawOutline(Graphics2D g2) {
        this.primitive.drawOutline(g2, this);
    }

    /**
     * Draws the fill of the primitive.
     */
    public void drawFill(Graphics2D g2) {
        this.primitive.drawFill(g2, this);
    }

    /**
     * Highlights the primitive by drawing its outline.
     */
    protected void drawHighlight(Graphics2D g2, int type, G2DGraphicsState state) {
        this.drawOutline(g2);
    }

    /**
     * An unrotated shape returns the primitive's own bounds, and the supplied transform is not
     * applied.
     */
    public Rectangle2D getTransformedBounds(AffineTransform at) {
        Shape s = this.primitive.getShape();

        // Rotated shapes are a special case that requires a quick bump
        // of calculations.
        if (this.spatial.getRotationRadians() != 0.0) {
            AffineTransform t = this.spatial.getTransform();
            if (at != null) {
                // The copy keeps concatenate from altering the transform that spatial returned.
                // After concatenating, the shape is mapped by at first and then by the spatial
                // transform.
                t = new AffineTransform(t);
                t.concatenate(at);
            }

            s = t.createTransformedShape(s);
        }

        // The result is the integer bounding box of the possibly rotated shape, so it may be
        // larger than the shape itself.
        return s.getBounds();
    }

    public void updateView() throws WmiNoReadAccessException {
        // The superclass update runs first so the primitive is rebuilt from the refreshed gdata.
        super.updateView();
        this.updatePrimitive();
    }

    protected void updatePrimitive() {
        G2DPrimitiveFactory.getInstance().updatePrimitive(this, this.gdata, this.primitive);
    }

    /**
     * The data argument is not used. The bounds come from the primitive as it was last rebuilt.
     */
    protected Rectangle2D updatePendingBounds(GfxArray data) {
        return this.primitive.getBounds();
    }

    /**
     * @see com.tallezo.mathdoc.view.graphics2d.G2DAbstractMutableView#setPendingData(com.tallezo.mathdoc.model.graphics.GfxMutableArray)
     */
    public void setPendingData(GfxMutableArray data) {
        // The primitive is rebuilt right away so that drawing and hit tests follow the pending
        // data.
        super.setPendingData(data);
        this.updatePrimitive();
    }

    /**
     * Determines whether this primitive contains the point.  We test the basic shape of the primitive
     * using the transformed cursor coordinates (since the original coordinates get translated by the
     * primitive transform).
     *
     * @param point     The point to test
     * @return          true if the point is inside the boundary; false otherwise
     */
    public boolean contains(Point2D point) {
        Point2D translatedPoint = new Point2D.Float();
        try {
            this.transform.inverseTransform(point, translatedPoint);
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
            return false;
        }
        // When a fill paint is set, the interior counts as a hit. Otherwise only the outline test
        // applies.
        return this.primitive.contains(translatedPoint, this.gstate.getFillPaint() != null);
    }


    /**
     * Tests the intersection of the specified Shape with this primitive view.
     * The intersection is tested in a way that is consistent with the
     * hit testing in the {@link #contains(Point2D)} method, which means that
     * intersecting shapes do not necessarily intersect when drawn into the
     * graphics context.
     * @param s The specified shape to test for intersection.
     * @return Returns true if the shape intersects with this primitive. False
     * otherwise.
     */
    public boolean intersects(Shape s) {
        // Only rotated views map the shape back into primitive space. Unrotated views test the
        // shape as given.
        if (this.spatial.getRotationRadians() != 0.0) {
            try {
                Shape tmp = this.transform.createInverse().createTransformedShape(s);
                s = tmp;
            } catch (NoninvertibleTransformException e) {
                e.printStackTrace();
            }

        }
        return this.primitive.intersects(s, this.gstate != null && this.gstate.getFillPaint() != null);
    }


    /**
     * Given a line intersecting at the specified point, this method computes the
     * intersection of such a line with this primitive.
     *
     * @param wp is the point where the line intersected (assumed to intersect in transformed coordinates)
     * @return The intersection point of a line with this primitive, or null if
     * the line does not intersect.
     */
    public Point2D findIntersection(Point2D wp) {
        // Starting from a copy of wp means cp still holds wp's coordinates if the inverse
        // transform fails.
        Point2D cp = new Point2D.Double(wp.getX(), wp.getY());
        try {
            this.spatial.inverseTransform(wp, cp);
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
        // The search runs in untransformed primitive coordinates, so the result is mapped forward
        // again below.
        Point2D p = G2DIntersection.findIntersections(this.primitive.getShape(), cp.getX(), cp.getY());

        if (p != null) {
            // The found point is transformed in place back to transformed coordinates. A null
            // result is passed through unchanged.
            this.spatial.transform(p, p);

        }
        return p;

    }
}
