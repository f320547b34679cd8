/*
 * Draws and hit-tests a group of drawing primitives as one view. drawContents gives each primitive
 * its fill and then its outline, using separate Graphics2D objects for the two. contains and
 * intersects return true at the first primitive that matches, and a fill paint in the graphics
 * state decides whether a shape's interior counts as a hit. getTransformedBounds joins all the
 * primitive shapes into one path and measures it, applying the spatial rotation when there is one.
 */
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.primitive.G2DDrawingPrimitive;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * <code>G2DPrimitiveArrayView</code> is a <code>G2DAbstractView</code>
 * that encapsulates a set of primitive drawing objects.
 */
public class G2DPrimitiveArrayView extends G2DAbstractView {

    /**
     * Two protected constructors leave this null, so it must be assigned before any method here
     * iterates it.
     */
    protected G2DDrawingPrimitive[] primitives;

    protected G2DPrimitiveArrayView(
            WmiModel model,
            WmiMathDocumentView docView,
            WmiCompositeView parent) {
        this(model, docView, parent, null);
    }

    protected G2DPrimitiveArrayView(WmiModel model, WmiMathDocumentView docView) {
        this(model, docView, (WmiCompositeView) null, null);
    }

    public G2DPrimitiveArrayView(
        WmiModel model,
        WmiMathDocumentView docView,
        G2DDrawingPrimitive[] primitives) {
        this(model, docView, null, primitives);
    }

    
    public G2DPrimitiveArrayView(
        WmiModel model,
        WmiMathDocumentView docView,
        WmiCompositeView parent,
        G2DDrawingPrimitive[] primitives) {
        super(model, docView, parent);
        this.primitives = primitives;
    }

    public void drawContents(Graphics2D outlineGraphics, G2DGraphicsState defaultGState) {
        // Separate graphics objects are used for the outline and the fill.
        Graphics2D fillGraphics = (Graphics2D)outlineGraphics.create();
        if (defaultGState != null) {
            defaultGState.copyOutlineStateIntoGraphics(this, outlineGraphics);
            defaultGState.copyFillStateIntoGraphics(this,fillGraphics);
        }
        for (int i = 0; i < this.primitives.length; i++) {
            // Fill and outline alternate per primitive, so a later primitive's fill can cover an
            // earlier primitive's outline.
            this.primitives[i].drawFill(fillGraphics, this);
            this.primitives[i].drawOutline(outlineGraphics, this);
        }
        fillGraphics.dispose();
    }

    /**
     * Highlighting draws outlines only, with whatever paint and stroke the caller has already set
     * on g.
     */
    protected void drawHighlight(Graphics2D g, int highlightStyle, G2DGraphicsState gstate) {
        for (int i = 0; i < this.primitives.length; i++) {
            this.primitives[i].drawOutline(g, this);
        }
    }

    /**
     * @inheritDoc
     *
     * Each primitive is tested in turn.
     */
    public boolean contains(Point2D point) {
        // The check for whether or not the point falls in the shape's region will depend on whether
        // or not we're filling the shape.
        boolean finalEvaluation = this.gstate.getFillPaint() != null;
        for (int i = 0; i < this.primitives.length; i++) {
            if (this.primitives[i].contains(point, finalEvaluation)) {
                return true;
            }
        }

        return false;
    }

    /**
     * We need to override the intersect method for this view because
     * we don't just compare intersection against the bounds.  Each primitive
     * is tested against the shape.
     */
    public boolean intersects(Shape testShape) {
        // When the view is rotated, the test shape is mapped back into the primitives' unrotated
        // coordinates. If the inverse cannot be built, the stack trace is printed and the shape is
        // tested as given.
        if (this.spatial.getRotationRadians() != 0) {
        try {
            testShape = this.transform.createInverse().createTransformedShape(testShape);
        } catch (NoninvertibleTransformException e) {
            e.printStackTrace();
        }
        }
        // Unlike contains, this tolerates a null graphics state and treats it as unfilled.
        boolean finalEvaluation = this.gstate != null && this.gstate.getFillPaint() != null;
        for (int i = 0; i < this.primitives.length; i++) {
            if (this.primitives[i].intersects(testShape, finalEvaluation)) {
                return true;
            }
        }
        return false;
    }

    public java.awt.geom.Rectangle2D getTransformedBounds(AffineTransform transform) {
        GeneralPath combinedShape = new GeneralPath();
        Shape s = combinedShape;
        for (int i = 0; i < primitives.length; i++) {
            // Passing false keeps each primitive a separate subpath instead of joining it to the
            // previous one.
            combinedShape.append(this.primitives[i].getShape(), false);
        }

        if (this.spatial.getRotationRadians() != 0) {
            AffineTransform spatialXform = this.spatial.getTransform();
            if (transform != null) {
                spatialXform = new AffineTransform(spatialXform);
                spatialXform.concatenate(transform);
            }
            // Rotation is applied only when there is one, and the optional transform is
            // concatenated onto a copy, just as in the line view.
            s = combinedShape.createTransformedShape(spatialXform);
        }
        return s.getBounds();
    }

}
