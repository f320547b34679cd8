package com.tallezo.mathdoc.model.graphics2d;

import com.tallezo.mathdoc.model.graphics.GfxArray;

/**
 * An arrowhead style: its outline in unit size, pointing along +y with the tip at the origin, and
 * how it is drawn.
 */
public class G2DArrowhead {

    private final GfxArray shape;
    private final G2DArrowheadAttributes attributes;

    public G2DArrowhead(GfxArray shape, G2DArrowheadAttributes attributes) {
        this.shape = shape;
        this.attributes = attributes;
    }

    public GfxArray getShape() {
        return shape;
    }

    public G2DArrowheadAttributes getAttributes() {
        return attributes;
    }
}
