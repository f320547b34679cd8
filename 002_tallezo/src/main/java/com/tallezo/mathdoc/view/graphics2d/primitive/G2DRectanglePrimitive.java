package com.tallezo.mathdoc.view.graphics2d.primitive;

import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * Represents a Rectangle in a 2D graphics environment.
 */
class G2DRectanglePrimitive extends G2DBoundedPrimitive {

    /**
     * Creates the {@link Rectangle2D}
     * @see G2DBoundedPrimitive#createShape()
     * @return a {@link Rectangle2D}
     */
    protected Shape createShape() {
        // x, y, w and h are the bounds inherited from G2DBoundedPrimitive.
        return new Rectangle2D.Float(x, y, w, h);
    }

}
