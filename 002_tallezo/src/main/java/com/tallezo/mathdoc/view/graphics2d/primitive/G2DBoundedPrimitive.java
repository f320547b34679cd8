package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * A primitive whose shape fills a bounding box. The model's first point is the
 * box origin and its second point the box width and height. The shape is
 * rebuilt from the box on first use after each update, so that subclasses may
 * read more of the model after calling update.
 */
abstract class G2DBoundedPrimitive extends G2DShapePrimitive implements G2DReusablePrimitive {

    // Bounds
    protected float x;
    protected float y;
    protected float w;
    protected float h;

    public void update(G2DAbstractView view, GfxArray model) {
        x = (float) model.getXValueD(0);
        y = (float) model.getYValueD(0);
        w = (float) model.getXValueD(1);
        h = (float) model.getYValueD(1);
        shape = null;
    }

    /**
     * Creates the shape for the current bounds.
     */
    protected abstract Shape createShape();

    public Shape getShape() {
        if (shape == null) {
            shape = createShape();
        }
        return shape;
    }

    public void drawFill(Graphics2D context, G2DAbstractView view) {
        getShape();
        super.drawFill(context, view);
    }

    public void drawOutline(Graphics2D context, G2DAbstractView view) {
        getShape();
        super.drawOutline(context, view);
    }

    public Rectangle2D getBounds() {
        getShape();
        return super.getBounds();
    }

    public boolean contains(Point2D point, boolean fill) {
        getShape();
        return super.contains(point, fill);
    }

    public boolean intersects(Shape shape, boolean fill) {
        getShape();
        return super.intersects(shape, fill);
    }
}
