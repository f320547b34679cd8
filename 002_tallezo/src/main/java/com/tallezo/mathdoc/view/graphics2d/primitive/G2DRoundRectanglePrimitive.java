package com.tallezo.mathdoc.view.graphics2d.primitive;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.view.graphics2d.G2DAbstractView;

import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;

/**
 * Represents a rectangle with rounded corners in a 2D graphics environment.
 */
class G2DRoundRectanglePrimitive extends G2DBoundedPrimitive {

    // The width of a corner circle
    private float arcWidth;

    // The height of a corner circle
    private float arcHeight;

    /**
     * Bounds are set by the superclass first. The corner arc size comes from the model's third
     * point: its x gives the arc width and its y the arc height.
     */
    public void update(G2DAbstractView view, GfxArray model) {
        super.update(view, model);
        arcWidth = model.getXValueF(2);
        arcHeight = model.getYValueF(2);
    }

    /**
     * Creates the {@link RoundRectangle2D}
     * @see G2DBoundedPrimitive#createShape()
     * @return a {@link RoundRectangle2D}
     */
    protected Shape createShape() {
        // Until update runs, both arcs are 0 and the corners are square.
        return new RoundRectangle2D.Float(x, y, w, h, arcWidth, arcHeight);
    }

}
