package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;

/**
 * Abstract base class for the various types of parentheses.
 */
public abstract class WmiParenRenderer extends WmiGlyphRenderer
{
    // Outline coordinates lie within a unit square (1x1).
    private static final float[][] SMALL_PAREN_OUTLINE = {
        { 0.22147653f, 0.97449666f },
        { 0.20536913f, 1.0f },
        { 0.0f, 0.87248325f, 0.0f, 0.49f },        
        { 0.0f, 0.5f },
        { 0.0f, 0.51f },
        { 0.0f, 0.1261745f, 0.20536913f, 0.0f },
        { 0.22147653f, 0.024161074f },        
        { 0.13020135f, 0.102013424f, 0.09932886f, 0.24295303f },
        { 0.08053692f, 0.33020136f, 0.08053692f, 0.49f },
        { 0.08053692f, 0.5f },
        { 0.08053692f, 0.51f },
        { 0.08053692f, 0.6684564f, 0.09932886f, 0.7557047f },
        { 0.13020135f, 0.89664435f, 0.22147653f, 0.97449666f },
        { }
    };

    /**
     * There is one rule per outline entry, so the two lengths must stay equal; each array here has
     * 14 entries. In the outlines, 2-value entries are points and 4-value entries hold a control
     * point followed by an anchor.
     */
    private static final int[] SMALL_PAREN_MORPH = { 3, 3, 3, 0, 1, 1, 1, 1, 1, 0, 3, 3, 3, 0 };

    // largest stretch applied before the middle is filled in
    private static final float MAX_PRIMARY_STRETCH = 0.5f;
    // scale above which the medium outline is used
    private static final float SMALL_MEDIUM_TRANSITION_SCALE = 1.3f;
    // scale above which the big outline is used
    private static final float MEDIUM_LARGE_TRANSITION_SCALE = 1.6f;
    private static final float[][] BIG_PAREN_OUTLINE = {
        { .37010310f, .98525770f },
        { .35360820f, 1 },
        { .04845360f, .87319590f, .04845360f, .51030930f },
        { .04845360f, .48969070f },
        { .04845360f, .12680410f, .36360820f, 0 },
        { .37010310f, .02474230f },
        { .17835050f, .15567020f, .14742270f, .24329900f },
        { .10886600f, .35237040f, .10886600f, .48969070f },
        { .10886600f, .51030930f },
        { .10886600f, .66907220f, .14742270f, .75670100f },
        { .17835050f, .83793810f, .37010310f, .98525770f }
    };
    
    /**
     * applyScaling tests this array by reference. Replacing or copying it would send the big
     * outline through stretchScale instead of the custom stretch.
     */
    private static int[] BIG_PAREN_MORPH = { 3, 3, 3, 1, 1, 1, 1, 1, 3, 3, 3 };

    private static final float[][] MEDIUM_PAREN_OUTLINE = {
        // box is 1.0 by 1.0
        { 0.17951669f, 1.0f },
        { 0.10471807f, 0.9309551f, 0.050632913f, 0.7848101f },
        { 0.0f, 0.64787114f, 0.0f, 0.5373993f },
        { 0.0f, 0.46144995f },
        { 0.0f, 0.3521289f, 0.050632913f, 0.21403913f },
        { 0.10471807f, 0.06904488f, 0.17951669f, 0.0f },
        
        { 0.17951669f, 0.0287687f },
        { 0.10471807f, 0.16915995f, 0.081703104f, 0.25546604f },
        { 0.0575374f, 0.3475259f, 0.0575374f, 0.49942464f },
        { 0.0575374f, 0.6513234f, 0.081703104f, 0.74453396f },
        { 0.10471807f, 0.83084005f, 0.17951669f, 0.9712313f },
        { 0.17951669f, 1.0f },
        { }
    };

    private static final int[] MEDIUM_PAREN_MORPH = { 3, 3, 3, 1, 1, 1, 1, 1, 6, 3, 3, 3, 0 };

    /**
     * OUTLINES and MORPHS are read with the same index, so their order must match.
     */
    private static final float[][][] OUTLINES = {
        SMALL_PAREN_OUTLINE,
        MEDIUM_PAREN_OUTLINE,
        BIG_PAREN_OUTLINE
    };

    private static final int[][] MORPHS = {
        SMALL_PAREN_MORPH,
        MEDIUM_PAREN_MORPH,
        BIG_PAREN_MORPH
    };

    
    @Override
    protected float[][] getGlyphOutline()
    {
        return SMALL_PAREN_OUTLINE;
    }

    @Override
    protected int[] getStretchRules()
    {
        return SMALL_PAREN_MORPH;
    }

    /**
     * scale is size over font size. Above 1.6 the big outline is kept at the base font size and
     * stretched by applyScaling. Otherwise the outline is drawn at the full size, using the medium
     * outline above 1.3. With a 12pt font, size 18 gives scale 1.5, which selects medium at 18;
     * size 24 gives scale 2, which selects big at 12.
     */
    @Override
    public RenderedGlyph createGlyph(Font font, int size)
    {
        float baseFontSize = font.getSize2D();
        float scale = (float)size / baseFontSize;  // 1.0f is no scaling, 2.0f double height, etc
        float fontSize = baseFontSize;
        int index = 0;
        if (scale > MEDIUM_LARGE_TRANSITION_SCALE) {
            index = 2;
        } else {
            fontSize = (baseFontSize * scale);
            if (scale > SMALL_MEDIUM_TRANSITION_SCALE) {
                index = 1;
            }
        }
        int[] rules = MORPHS[index];
        float outline[][] = OUTLINES[index];
        // Make a deep copy of the outline in this situation.
        float outlineCopy[][] = new float[outline.length][];
        for (int i = 0; i < outline.length; i++) {
            float vectorCopy[] = outline[i];
            outlineCopy[i] = new float[vectorCopy.length];
            System.arraycopy(vectorCopy, 0, outlineCopy[i], 0, vectorCopy.length);
        }

        morphGlyph(outlineCopy, fontSize, size, rules);
        return new RenderedGlyph(outlineCopy);
    }

    @Override
    protected boolean isBracket()
    {
        // Any sub-class of this renderer is a bracket
        return true;
    }
    
    @Override
    public boolean forcePreKernAdjustment(WmiMathOperatorView view)
    {
        return true;
    }

    @Override
    public boolean forcePostKernAdjustment(WmiMathOperatorView view)
    {
        return true;
    }

    /**
     * Scales the outline with no rotation.
     */
    public static class WmiLeftParenRenderer extends WmiParenRenderer
    {
        @Override
        protected void morphGlyph(float[][] data, float fontSize, int size, int[] rules)
        {
            this.applyScaling(data, fontSize, size, rules);
        }
    }
    
    /**
     * Uses the left outline, scaled first and then rotated by 180 degrees.
     */
    public static class WmiRightParenRenderer extends WmiParenRenderer
    {
        @Override
        protected void morphGlyph(float[][] data, float fontSize, int size, int[] rules)
        {
            this.applyScaling(data, fontSize, size, rules);
            // rotate right parentheses to make them
            // appear the reverse of left parentheses
            rotate180(data);
        }
    }

    /**
     * Does nothing here, so only the left and right subclasses reshape the outline.
     */
    protected void morphGlyph(float[][] data, float fontSize, int size, int[] rules)
    {
        return;
    }

    /**
     * Big path: points are pushed away from the middle by style and shifted by dY. With fontSize
     * 12 and size 15, style is 0.25 and dY is 1.5, so y=12 moves to 15 and y=0 stays at 0.
     */
    protected void applyScaling(float[][] data, float fontSize, int size, int[] rules)
    {
        if (rules == BIG_PAREN_MORPH) {
            // First, uniform scale the unit square outline to the correct size.
            this.uniformScale(data, fontSize);
            float style = (size - fontSize) / fontSize;
            float middleY = 0.5f * fontSize;
            float dY = 0.5f * (size - fontSize);
            // But we don't want to exceed the max primary stretch.
            boolean createMiddle = false;
            // With fontSize 12 and size 30, style is capped at 0.5 and dY is 3, so the outline
            // spans 0 to 18 after the first pass.
            if (style > MAX_PRIMARY_STRETCH) {
                style = MAX_PRIMARY_STRETCH;
                createMiddle = true;
                dY = 0.5f * style * fontSize;
            }
            for (int segNum = 0; segNum < data.length; segNum++) {
                float[] segment = data[segNum];

                if (segment.length == 2) {
                    // stretch the point away from the middle y and shift it by dY
                    float y = segment[1];
                    float dist = (middleY - y); 
                    float newY = y + (dY - (dist*style));
                    segment[1] = newY;
                    if (newY < 0f) {
                        if (style == 0.5f) { 
                            System.out.print("** ");
                        }
                        System.out.println(fontSize+", "+newY);
                    }
                } else if (segment.length == 4) {
                    // compute the value of the control vector for this control point
                    float y = segment[1];
                    float dist = (middleY - y); // keep in mind, can be positive or negative
                    float newCY = y + (dY - (dist*style));
                    segment[1] = newCY;
                    // compute the value of y for the anchor point that matches this control point
                    y = segment[3];
                    dist = (middleY - y); 
                    float newY = y + (dY - (dist*style));
                    segment[3] = newY;
                }
            }
            // Continuing the example, newMiddleY is 9 and dy is 12. Every y above 9 rises by 12,
            // so the top reaches 30. Points exactly at the new middle do not move.
            if (createMiddle) {
                float newStyle = 0.5f * (1f+style);
                float newMiddleY = newStyle * fontSize; // the new middle, on the way up.
                // shift everything above the new middle up to fill the remaining height
                float dy = size - 2f * newMiddleY;
                for (int segNum = 0; segNum < data.length; segNum++) {
                    float[] segment = data[segNum];

                    if (segment.length == 2) {
                        float y = segment[1];
                        if (y > newMiddleY) {
                            segment[1] += dy;
                        }
                    } else if (segment.length == 4) {
                        float y = segment[1];
                        if (y > newMiddleY) {
                            segment[1] += dy;
                        }
                        y = segment[3];
                        if (y > newMiddleY) {
                            segment[3] += dy;
                        }
                    }
                }

            }
        } else {
            stretchScale(data, fontSize, size, rules);
        }
    }
}
