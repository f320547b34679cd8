package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Represents a primitive based upon {@link Shape}.
 * This class should not be used unless the {@link Shape} is already created and its model is not reusable.
 */
class G2DShapePrimitive implements G2DDrawingPrimitive {

    // Underlying shape
    protected Shape shape;

    /**
     * As G2DShapePrimitive(null)
     */
    public G2DShapePrimitive() {
        // getBounds, contains and intersects dereference shape, so it must be set before any of
        // them are called.
        this(null);
    }

    /**
     * Creates a new primitive from the input shape.
     * @param shape
     */
    public G2DShapePrimitive(Shape shape) {
        this.shape = shape;
    }

    public void drawFill(Graphics2D context, G2DAbstractView view) {
        context.fill(shape);
    }

    public void drawOutline(Graphics2D context, G2DAbstractView view) {
        context.draw(shape);
    }

    public Rectangle2D getBounds() {
        return shape.getBounds2D();
    }

    public boolean contains(Point2D point, boolean fill) {
        if (fill) {
            return shape.contains(point);
        }
        // An outline hit is a 4x4 box that crosses the edge: it intersects the shape without lying
        // wholly inside it. For a point at (10.7, 10.2) the box is (8, 8) to (12, 12), after
        // truncation to int.
        final int STROKE_SIZE = 2;
        int x = (int) point.getX() - STROKE_SIZE;
        int y = (int) point.getY() - STROKE_SIZE;
        return shape.intersects(x, y, STROKE_SIZE * 2, STROKE_SIZE * 2) && !shape.contains(x, y, STROKE_SIZE * 2, STROKE_SIZE * 2);
    }

    /**
     * Only the bounding rectangle of the argument is tested, not its exact outline.
     */
    public boolean intersects(Shape shape, boolean fill) {
        if (fill) {
            return this.shape.intersects(shape.getBounds());
        }
        return this.shape.intersects(shape.getBounds()) && !this.shape.contains(shape.getBounds());
    }

    /**
     * Gets the shape used for this primitive.
     * @return
     */
    public Shape getShape() {
        return shape;
    }

}
