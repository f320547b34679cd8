package com.tallezo.mathdoc.view.graphics2d.primitive;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

/**
 * Represents a diamond in a 2D graphics environment: its corners are the
 * middles of the edges of its bounds.
 */
class G2DDiamondPrimitive extends G2DBoundedPrimitive {

    /**
     * Creates the diamond path
     * @see G2DBoundedPrimitive#createShape()
     * @return a closed {@link GeneralPath}
     */
    protected Shape createShape() {
        GeneralPath path = new GeneralPath();
        path.moveTo(x + w / 2, y);
        path.lineTo(x + w, y + h / 2);
        path.lineTo(x + w / 2, y + h);
        path.lineTo(x, y + h / 2);
        path.closePath();
        return path;
    }
}
