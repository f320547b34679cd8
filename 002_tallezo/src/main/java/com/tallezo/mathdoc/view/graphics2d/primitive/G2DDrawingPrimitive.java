package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A shape drawn by a graphics2d view: it draws its fill and its outline, and
 * answers hit tests.
 */
public interface G2DDrawingPrimitive {

    /**
     * Fills the primitive with the paint set in the context.
     */
    public void drawFill(Graphics2D context, G2DAbstractView view);

    /**
     * Draws the outline of the primitive with the stroke set in the context.
     */
    public void drawOutline(Graphics2D context, G2DAbstractView view);

    /**
     * @return the bounds of the primitive
     */
    public Rectangle2D getBounds();

    /**
     * Tests whether the point hits the primitive.
     *
     * @param point the point, in primitive coordinates
     * @param fill true if the interior counts as a hit, otherwise only the outline does
     */
    public boolean contains(Point2D point, boolean fill);

    /**
     * Tests whether the shape hits the primitive.
     *
     * @param shape the shape, in primitive coordinates
     * @param fill true if the interior counts as a hit, otherwise only the outline does
     */
    public boolean intersects(Shape shape, boolean fill);

    /**
     * @return the shape of the primitive
     */
    public Shape getShape();
}
