package com.tallezo.mathdoc.view.graphics2d.primitive;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;

/**
 * Represents an oval in a 2D graphics environment.
 */
class G2DOvalPrimitive extends G2DBoundedPrimitive {

    /**
     * Creates the {@link Ellipse2D}
     * @see G2DBoundedPrimitive#createShape()
     * @return an {@link Ellipse2D}
     */
    protected Shape createShape() {
        return new Ellipse2D.Float(x, y, w, h);
    }
}
