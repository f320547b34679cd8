/*
 * Draws stretchy single and double angle brackets from one left-pointing outline, exposed through
 * getGlyphOutline and getStretchRules. The constructor picks the outline and its stretch rules
 * from the character and records whether it is a right bracket. morphGlyph then scales the outline
 * to the requested size and mirrors it for right brackets. The kern hooks place the forced kern
 * adjustment on the bracket's outer side.
 */
package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;

public class WmiAngleBracketRenderer extends WmiGlyphRenderer {


    public static final char LEFT_ANGLE_BRACKET_CHAR = (char)0x2329;
    public static final char RIGHT_ANGLE_BRACKET_CHAR = (char)0x232a;
    public static final char LEFT_DOUBLE_ANGLE_BRACKET_CHAR = (char)0x300a;
    public static final char RIGHT_DOUBLE_ANGLE_BRACKET_CHAR = (char)0x300b;

    /**
     * Unit-box outline of the single left chevron: six points with x from 0 to about 0.234, the
     * tip at x 0 and y about 0.5, followed by an empty row.
     */
    private static final float[][] LEFT_ANGLE_OUTLINE = {
            { 0.2337796f, 0.9897013f },
            { 0.2028836f, 1.0f },
            { 0.0f, 0.49948502f },
            { 0.2028836f, 0.0f },
            { 0.2337796f, 0.010298651f },
            { 0.06591143f, 0.49948502f },
            new float[] {}
        };

    /**
     * One stretch rule for each row of LEFT_ANGLE_OUTLINE (seven entries for seven rows), handed
     * to stretchScale by morphGlyph.
     */
    private static final int[] LEFT_ANGLE_MORPH_RULES = {
            3, 3, 22,
            1, 1, 22,
            0
        };

    /**
     * The outer chevron is the inner one shifted right in x by 0.2070031; for example 0.2337796 +
     * 0.2070031 = 0.4407827.
     */
    private static final float[][] DOUBLE_LEFT_ANGLE_OUTLINE = {
            /* Outer chevron */

            { 0.4407827f, 0.9897013f },
            { 0.4098867f, 1.0f },
            { 0.2070031f, 0.49948502f },
            { 0.4098867f, 0.0f },
            { 0.4407827f, 0.010298651f },
            { 0.2729145f, 0.49948502f },
            new float[] {},

            /* Inner chevron */

            { 0.2337796f, 0.9897013f },
            { 0.2028836f, 1.0f },
            { 0.0f, 0.49948502f },
            { 0.2028836f, 0.0f },
            { 0.2337796f, 0.010298651f },
            { 0.06591143f, 0.49948502f },
            new float[] {}
        };

    /**
     * Fourteen entries, one per row of DOUBLE_LEFT_ANGLE_OUTLINE: the single-chevron rules for
     * each contour, except that the empty row closing the outer chevron takes 22 instead of the
     * final 0.
     */
    private static final int[] DOUBLE_LEFT_ANGLE_MORPH_RULES = {
            3, 3, 22,
            1, 1, 22,
            22,
            3, 3, 22,
            1, 1, 22,
            0
        };


     /**
     * The outline of the current bracket.
     */
    float[][] outline;

     /**
     * The set of morphing rules for the current bracket.
     */
    int[] morphRules;

    /**
     * Determines whether this is a right bracket or not.
     */
    boolean rightBracket = false;


    /**
     * Create a renderer for an angle bracket character.
     *
     * @param stretchyChar the (single or double) left or right angle bracket to render
     */
    public WmiAngleBracketRenderer(char stretchyChar) {
        // Left and right characters of the same kind share the left outline, and the right bracket
        // is produced later by mirroring in morphGlyph. Any other character leaves outline and
        // morphRules null, and both getters then return null.
        switch (stretchyChar)
        {
            case LEFT_ANGLE_BRACKET_CHAR:
            case RIGHT_ANGLE_BRACKET_CHAR:
                outline = LEFT_ANGLE_OUTLINE;
                morphRules = LEFT_ANGLE_MORPH_RULES;
                break;
            case LEFT_DOUBLE_ANGLE_BRACKET_CHAR:
            case RIGHT_DOUBLE_ANGLE_BRACKET_CHAR:
                outline = DOUBLE_LEFT_ANGLE_OUTLINE;
                morphRules = DOUBLE_LEFT_ANGLE_MORPH_RULES;
                break;
            default:
                // Do nothing.
                ;
        }
        // This second switch only sets the mirroring flag, so single and double right brackets
        // both get rightBracket true.
        switch (stretchyChar) {
            case RIGHT_ANGLE_BRACKET_CHAR:
            case RIGHT_DOUBLE_ANGLE_BRACKET_CHAR:
               rightBracket = true;
               break;
            default:
                // Do nothing.
        }
    }


    protected float[][] getGlyphOutline() {
        return outline;
    }


    protected int[] getStretchRules() {
        return morphRules;
    }


    protected boolean isBracket() {
        return true;
    }


    /**
     * Stretching comes first, using the point size from getSize2D and the target size, so the
     * rules act on the left-facing outline; only after that is a right bracket reflected.
     */
    protected void morphGlyph(float[][] data, Font f, int size) {
        float fontSize = f.getSize2D();
        stretchScale(data, fontSize, size, getStretchRules());
        if (rightBracket) {
            horizontalReflection(data);
        }
    }

    /**
     * A left bracket forces the kern adjustment before it and a right bracket forces the one after
     * it, never both.
     */
    public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
        return !rightBracket;
    }

    public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
        return rightBracket;
    }
}
