/*
 * Builds every brace shape from one left-brace outline in unit coordinates and one stretch rule
 * array, which the nested subclasses share through getGlyphOutline and getStretchRules. Each
 * subclass's morphGlyph first stretches the data to the requested size with stretchScale and then
 * applies its own transforms. The stretch rules therefore always act on the left-facing shape
 * before it becomes a right, over or under brace. Left and right braces each force the kern
 * adjustment on their outer side, while over and under braces override neither kern hook.
 */
package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;

public abstract class WmiBraceRenderer  extends WmiGlyphRenderer {

    /**
     * Outline of a left brace in unit coordinates.
     */
    private static final float[][] OUTLINE = {
        { 0.3343558f, 0.99591f },
        { 0.3169734f, 1.0f,       0.3026585f, 1.0f },
        { 0.2914111f, 1.0f,       0.2709612f, 0.99182f },
        { 0.1635992f, 0.9478528f, 0.1635992f, 0.8435583f },
        { 0.1635992f, 0.6319018f },
        { 0.1635992f, 0.593047f,  0.1273006f, 0.5562372f },
        { 0.091002f,  0.5194274f, 0.0511247f, 0.5153374f },
        { 0.0511247f, 0.4846626f },
        { 0.091002f,  0.4805726f, 0.1273006f, 0.4437628f },
        { 0.1635992f, 0.406953f,  0.1635992f, 0.3680982f },
        { 0.1635992f, 0.1564417f },
        { 0.1635992f, 0.0521472f, 0.2709612f, 0.00818f },
        { 0.2914111f, 0.0f,       0.3047035f, 0.0f },
        { 0.3179959f, 0.0f,       0.3343558f, 0.00409f },
        { 0.3343558f, 0.0224949f },
        { 0.2883435f, 0.0357874f, 0.2535787f, 0.0715746f },
        { 0.2167689f, 0.111452f,  0.2167689f, 0.1564417f },
        { 0.2167689f, 0.3834356f },
        { 0.2167689f, 0.4110429f, 0.1855828f, 0.4498978f },
        { 0.1543967f, 0.4887526f, 0.1278119f, 0.5f },
        { 0.1554192f, 0.5122699f, 0.1855828f, 0.5470348f },
        { 0.2167689f, 0.5817996f, 0.2167689f, 0.609407f },
        { 0.2167689f, 0.8394683f },
        { 0.2167689f, 0.8885481f, 0.2535787f, 0.9284254f },
        { 0.2883435f, 0.9642127f, 0.3343558f, 0.9775051f }
    };

    /**
     * Unlike OUTLINE, this array is an instance field, so each renderer holds its own array, and
     * getStretchRules returns that array itself.
     */
    private int[] MORPH_RULES = {
        3, 3, 3, 3,
        0, 0, 0, 0, 0, 0,
        1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0,
        3, 3, 3, 3, 3
    };


    /**
     * Create a brace renderer.
     */
    public WmiBraceRenderer() {
    }

    /**
     * All four brace kinds return this same outline, so their shapes differ only in what their
     * morphGlyph does after stretching.
     */
    protected float[][] getGlyphOutline() {
        return OUTLINE;
    }

    protected int[] getStretchRules() {
        return MORPH_RULES;
    }

    /**
     * This also returns true for over and under braces, since no subclass overrides it.
     */
    protected boolean isBracket() {
        return true;
    }

    /**
     * Renderer for left braces.
     */
    public static class WmiLeftBraceRenderer extends WmiBraceRenderer {

        /**
         * Construct a left brace.
         */
        public WmiLeftBraceRenderer() {
            super();
        }

        /**
         * The left brace is the outline's own orientation, so stretching alone is enough here.
         */
        protected void morphGlyph(float[][] data, Font f, int size) {
            float fontSize = f.getSize2D();
            stretchScale(data, fontSize, size, getStretchRules());
        }

        public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
            return true;
        }
    }


    /**
     * Renderer for right braces; the left brace outline rotated by 180 degrees.
     */
    public static class WmiRightBraceRenderer extends WmiBraceRenderer {

        /**
         * Construct a right brace.
         */
        public WmiRightBraceRenderer() {
            super();
        }

        protected void morphGlyph(float[][] data, Font f, int size) {
            float fontSize = f.getSize2D();
            stretchScale(data, fontSize, size, getStretchRules());
            // The rotation runs after stretching so that the rules still refer to the left-brace
            // shape. The outline's y values pair up around 0.5 (0.99591 and 0.00409, or 0.8435583
            // and 0.1564417), so the upside-down result reads as a mirrored left brace.
            rotate180(data);
        }

        /**
         * Kerning is forced after the right brace, matching the pre-kern that the left brace
         * forces.
         */
        public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
            return true;
        }
    }

    /**
     * Renderer for over braces; the left brace outline reflected across the x/y diagonal.
     */
    public static class WmiOverBraceAdapter extends WmiBraceRenderer {

        /**
         * Construct an over-brace.
         */
        public WmiOverBraceAdapter() {
            super();
        }

        protected void morphGlyph(float[][] data, Font f, int size) {
            float fontSize = f.getSize2D();
            stretchScale(data, fontSize, size, getStretchRules());
            // The reflection runs after stretching, so stretching along the left brace's height
            // becomes stretching along the over-brace's width.
            xyReflection(data);
        }
    }


    /**
     * Renderer for under braces; the over-brace outline rotated by 180 degrees.
     */
    public static class WmiUnderBraceAdapter extends WmiBraceRenderer {

        /**
         * Construct an under-brace.
         */
        public WmiUnderBraceAdapter() {
            super();
        }

        protected void morphGlyph(float[][] data, Font f, int size) {
            float fontSize = f.getSize2D();
            stretchScale(data, fontSize, size, getStretchRules());
            // The steps repeat the over-brace transform before rotating, which keeps the
            // under-brace the over-brace turned by 180 degrees.
            xyReflection(data);
            rotate180(data);
        }
    }
}
