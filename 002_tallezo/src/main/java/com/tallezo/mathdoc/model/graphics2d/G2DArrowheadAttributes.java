package com.tallezo.mathdoc.model.graphics2d;

/**
 * How an arrowhead is drawn: filled and/or outlined, in the line's colour or in the default
 * colour, and whether it turns to follow the line.
 */
public class G2DArrowheadAttributes {

    private final boolean fill;
    private final boolean fillUsingColor;
    private final boolean outline;
    private final boolean outlineUsingColor;
    private final boolean rotate;

    public G2DArrowheadAttributes(boolean fill, boolean fillUsingColor, boolean outline,
                                  boolean outlineUsingColor, boolean rotate) {
        this.fill = fill;
        this.fillUsingColor = fillUsingColor;
        this.outline = outline;
        this.outlineUsingColor = outlineUsingColor;
        this.rotate = rotate;
    }

    public boolean shouldFill() {
        return fill;
    }

    public boolean shouldFillUsingColor() {
        return fillUsingColor;
    }

    public boolean shouldOutline() {
        return outline;
    }

    public boolean shouldOutlineUsingColor() {
        return outlineUsingColor;
    }

    public boolean shouldRotate() {
        return rotate;
    }
}
