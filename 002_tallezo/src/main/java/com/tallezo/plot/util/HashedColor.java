package com.tallezo.plot.util;

import java.awt.Color;

/**
 * Colour helpers of the plot package.
 */
public class HashedColor {

    /**
     * A lighter version of the colour; black, which Color.brighter leaves nearly black, becomes
     * gray.
     */
    public static Color brighter(Color color) {
        if (color.getRed() < 3 && color.getGreen() < 3 && color.getBlue() < 3) {
            return Color.GRAY;
        }
        return color.brighter();
    }
}
