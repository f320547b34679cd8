/*
 * Draws horizontal arrows and bars that stretch to a given width, built from fixed outline tables
 * in unit-width coordinates. The constructor maps a codepoint to one outline table and a matching
 * table of integer rules, both held in fields inherited from WmiHorizontalStretchyRenderer. It
 * also records whether the glyph must be mirrored left to right, top to bottom, or both.
 * morphGlyph runs the superclass morph first and then applies those mirrors to the same array, so
 * left-pointing and downward forms reuse the right-pointing tables. applyRenderer accepts an
 * operator only when an outline was chosen, and minimizeStretchyOperator collapses it to a fixed
 * width.
 */
package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.math.WmiMathInlineView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;

/**
 * The state this class sets is fixed in the constructor: the outline table, the rules table and
 * two mirror flags. One instance therefore serves a single codepoint.
 */
public class WmiHorizontalStretchyArrowRenderer extends WmiHorizontalStretchyRenderer
{
    /**
     * Each constant is a codepoint the constructor recognises. Most left and right pairs share one
     * outline and differ only in the mirror flags set by the second switch.
     */
    public static final char LEFT_ARROW_CHAR               = '\u2190';
    public static final char RIGHT_ARROW_CHAR              = '\u2192';
    public static final char LEFT_RIGHT_ARROW_CHAR         = '\u2194';
    public static final char RIGHT_HARPOON_UP_CHAR         = '\u21c0';
    public static final char RIGHT_HARPOON_DOWN_CHAR       = '\u21c1';
    public static final char LEFT_HARPOON_UP_CHAR          = '\u21bc';
    public static final char LEFT_HARPOON_DOWN_CHAR        = '\u21bd';
    /**
     * This is the Unicode combining overline, drawn as the flat rectangle in CONJUGATE_OUTLINE.
     */
    public static final char HORIZONTAL_BAR_CHAR           = '\u0305';
    public static final char EQUILIBRIUM_CHAR              = '\u21cc';
    public static final char REVERSE_EQUILIBRIUM_CHAR      = '\u21cb';
    public static final char DOUBLE_RIGHT_ARROW_CHAR       = '\u21d2';
    public static final char DOUBLE_LEFT_ARROW_CHAR        = '\u21d0';
    public static final char TRIPLE_RIGHT_ARROW_CHAR       = '\u21db';
    public static final char TRIPLE_LEFT_ARROW_CHAR        = '\u21da';
    public static final char RIGHT_NOT_ARROW_CHAR          = '\u219b';
    public static final char LEFT_NOT_ARROW_CHAR           = '\u219A';
    public static final char LEFT_LEFT_ARROW_CHAR          = '\u21c7';
    public static final char RIGHT_RIGHT_ARROW_CHAR        = '\u21c9';
    public static final char LEFT_ARROW_RIGHT_ARROW_CHAR   = '\u21c6';
    public static final char RIGHT_ARROW_LEFT_ARROW_CHAR   = '\u21c4';
    public static final char DOUBLE_LEFT_RIGHT_ARROW_CHAR  = '\u21d4';
    public static final char NOT_LEFT_ARROW_CHAR           = '\u21cd';
    public static final char NOT_RIGHT_ARROW_CHAR          = '\u21cf';
    public static final char NOT_LEFT_RIGHT_ARROW_CHAR     = '\u21ce';
    /**
     * RIGHT_TEE_ARROW_CHAR, MAP_CHAR, ZIGRARR_CHAR and HARRW_CHAR have no left-pointing partner
     * here, so none of them is ever mirrored.
     */
    public static final char RIGHT_TEE_ARROW_CHAR          = '\u21a6';
    public static final char MAP_CHAR                      = '\u2905';
    public static final char LARR_CHAR                     = '\u219e';
    public static final char RARR_CHAR                     = '\u21a0';
    public static final char LARRTL_CHAR                   = '\u21a2';
    public static final char RARRTL_CHAR                   = '\u21a3';
    public static final char ZIGRARR_CHAR                  = '\u21dd';
    public static final char HARRW_CHAR                    = '\u21ad';

    private static final float DESCENT_SCALE_ADJUST = 0.8f;

    // The minimum width that a stretchy arrow is allowed
    // to be.
    private static final int MINIMUM_ARROW_WIDTH = 35;

    // The font size for which minimum arrow size is valid.
    private static final int FONT_SCALE_FACTOR = 24;

    // The minimum width that a minimized stretchy arrow
    // is allowed to be.
    private static final int MINIMUM_WIDTH = 20;

    /**
     * Single right arrow. x runs from 0 at the tail to 1.0 at the tip, and y from 0 to about 0.407
     * at the barbs. Two-value entries are single points; in four-value entries the second pair is
     * where that step of the path ends. The path goes from the tip over the upper barb, back along
     * the shaft top at y 0.234 to x 0, down to y 0.173, then out along the shaft bottom and round
     * the lower barb. That makes the shaft about 0.234 − 0.173 ≈ 0.06 thick.
     */
    private static final float RIGHT_ARROW_OUTLINE[][] =
    {
        // Arrow Point
        { 1.0f, 0.21744189f },
        { 0.9465117f, 0.23953493f, 0.8744186f, 0.3f },
        { 0.811628f, 0.35348842f, 0.76744187f, 0.4069768f },

        // Top of the shaft
        { 0.7267442f, 0.4069768f },
        { 0.7732559f, 0.30697677f, 0.8337209f, 0.23372096f },
        { 0.0f, 0.23372096f },

        // Bottom of the Shaft
        { 0.0f, 0.17325585f },
        { 0.8337209f, 0.17325585f },
        { 0.7732559f, 0.10000001f, 0.7267442f, 0.0f },

        // Arrow Head Bottom
        { 0.76744187f, 0.0f },
        { 0.811628f, 0.053488377f, 0.8744186f, 0.106976755f },
        { 0.9465117f, 0.16744187f, 1.0f, 0.18953492f },

        new float[]{}
    };

    // One morph rule per outline entry, including the empty segment terminators.
    private static final int RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9
    };

    /**
     * Harpoon outline with one barb. The shaft top runs straight from the tip at (1.0, 0.231) to x
     * 0, so only the lower side, from y 0 to about 0.19, has a head. Every harpoon codepoint uses
     * this table; the down and left forms reposition the barb through the flips set in the
     * constructor.
     */
    private static final float RIGHT_VECTOR_OUTLINE[][] =
    {
        // Top of the shaft
        { 1.0f, 0.23139535f },
        { 0, 0.23139535f },

        // Bottom of the Shaft
        { 0.0f, 0.17093025f },
        { 0.8313953f, 0.17093025f },
        { 0.7627907f, 0.091860466f, 0.7232558f, 0 },

        // Arrow Head Bottom
        { 0.7651163f, 0 },
        { 0.8906977f, 0.1383721f, 1.0f, 0.18837209f },

        new float[]{}
    };

    /**
     * Eight rules cover seven points plus the terminator. Only the two x = 0 shaft corners carry
     * 8, and every other entry carries 9.
     */
    private static final int RIGHT_VECTOR_MORPH_RULES[] =
    {
        9, 8, 8, 9, 9, 9, 9, 9
    };

    /**
     * One closed path with heads at both ends. It starts at the right tip, runs the shaft top from
     * x 0.834 to 0.166, goes round the left head at x 0 and returns along the shaft bottom. The
     * left half mirrors the right about x = 0.5 (for example 0.16627908 + 0.8337209 ≈ 1), which is
     * why LEFT_RIGHT_ARROW_CHAR is drawn without reflection.
     */
    private static final float DOUBLE_ENDED_ARROW_OUTLINE[][] =
    {
        // Right Pointing Arrow
        { 1.0f, 0.21744189f },
        { 0.9465117f, 0.23953493f, 0.8744186f, 0.3f },
        { 0.811628f, 0.3523256f, 0.76744187f, 0.4069768f },
        { 0.7267442f, 0.4069768f },
        { 0.7732559f, 0.30697677f, 0.8337209f, 0.23372096f },

        // Top of the Shaft
        { 0.16627908f, 0.23372096f },

        { 0.2267442f, 0.30697677f, 0.27325583f, 0.4069768f },
        { 0.23255815f, 0.4069768f },
        { 0.18837209f, 0.3523256f, 0.1255814f, 0.3f },

        // Left Pointing Arrow
        { 0.053488377f, 0.23953493f, 0.0f, 0.21744189f },
        { 0.0f, 0.18953492f },
        { 0.054651175f, 0.16744187f, 0.1255814f, 0.106976755f },
        { 0.18837209f, 0.054651175f, 0.23255815f, 0.0f },

        { 0.27325583f, 0.0f },
        { 0.2267442f, 0.10000001f, 0.16627908f, 0.17325585f },

        // Bottom of the Shaft
        { 0.8337209f, 0.17325585f },
        { 0.7732559f, 0.10000001f, 0.7267442f, 0.0f },

        { 0.76744187f, 0.0f },
        { 0.811628f, 0.054651175f, 0.8744186f, 0.106976755f },
        { 0.9453489f, 0.16744187f, 1.0f, 0.18953492f },

        new float[]{}
    };

    /**
     * 21 rules for 20 points plus the terminator. Every point with x above 0.5 carries 9 and every
     * point below carries 8, so the split falls between the shaft ends at 0.834 and 0.166.
     */
    private static final int DOUBLE_ENDED_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9,
        9, 9, 9
    };

    /**
     * Flat rectangle for the overbar: four corners spanning x 0 to just below 1.0 and y 0 to
     * 0.0588, with no arrowhead.
     */
    private static final float CONJUGATE_OUTLINE[][] =
    {
        { 0.99999994f, 0.058787856f },
        { 0.0f, 0.058787856f },
        { 0.0f, 0.0f },
        { 0.99999994f, 0.0f },

        new float[]{}
    };

    /**
     * The two corners at x ≈ 1 carry 9, the two at x = 0 carry 8, and the terminator carries 0.
     */
    private static final int CONJUGATE_MORPH_RULES[] =
    {
        9, 8, 8, 9, 0
    };

    /**
     * Two closed contours, each separated by an empty entry. The lower one ends by repeating its
     * first point (0.99999994, 0.23181817). The upper one ends by returning to (0.99999994,
     * 0.52575755). The rules hold 0 at both terminators, indices 8 and 17.
     * EQUILIBRIUM_CHAR is this outline mirrored horizontally.
     */
    private static final float EQUILIBRIUM_OUTLINE[][] =
    {
        // Left Pointing Arrow (Lower)
        { 0.99999994f, 0.23181817f },
        { 0.0f, 0.23181817f },
        { 0.0f, 0.18787879f },
        { 0.10909091f, 0.13787879f, 0.23484848f, 0.0f},
        { 0.27575758f, 0.0f },
        { 0.23636363f, 0.090909086f, 0.1681818f, 0.17121212f },
        { 0.99999994f, 0.17121212f },

        { 0.99999994f, 0.23181817f },
        new float[]{},

        // Right Pointing Arrow (Upper)
        { 0.99999994f, 0.52575755f },
        { 0.8909091f, 0.57575756f, 0.7651515f, 0.71363634f },
        { 0.72272724f, 0.71363634f },
        { 0.7621212f, 0.6227273f, 0.83181816f, 0.5424242f },
        { 0.0f, 0.5424242f },

        { 0.0f, 0.48333332f },
        { 0.99999994f, 0.48333332f},
        { 0.99999994f, 0.52575755f },

        new float[]{}
    };

    /**
     * In the lower contour, the tail corners at x ≈ 1 (indices 0, 6 and 7) carry 9 and the
     * left-pointing head carries 8. In the upper contour, only the x = 0 shaft corners at indices
     * 13 and 14 carry 8.
     */
    private static final int EQUILIBRIUM_MORPH_RULES[] =
    {
        9, 8, 8, 8, 8, 8, 9, 9, 0, 9, 9, 9, 9, 8, 8, 9, 9, 0
    };

    /**
     * Double-stroke right arrow drawn as one closed path. Two shafts, at y 0.298–0.359 and
     * 0.095–0.156, join a single head whose tip is the vertical edge at x ≈ 1 from y 0.198 to
     * 0.258. The last point repeats the first.
     */
    private static final float DOUBLE_RIGHT_ARROW_OUTLINE[][] =
    {
        { 0.99999994f, 0.25757575f },
        { 0.8242424f, 0.3121212f, 0.74545455f, 0.45454544f },
        { 0.6651515f, 0.45454544f },
        { 0.6909091f, 0.40454546f, 0.730303f, 0.3590909f },
        { 0.0f, 0.3590909f },

        { 0.0f, 0.29848483f },
        { 0.79393935f, 0.29848483f },
        { 0.8272727f, 0.2712121f, 0.8924242f, 0.22878787f },
        { 0.8363636f, 0.18939394f, 0.79393935f, 0.1560606f },
        { 0.0f, 0.1560606f },
        { 0.0f, 0.095454544f },

        { 0.730303f, 0.095454544f },
        { 0.6909091f, 0.05151515f, 0.6651515f, 0.0f },
        { 0.74545455f, 0.0f },
        { 0.82575756f, 0.14393939f, 0.99999994f, 0.19848484f },
        { 0.99999994f, 0.25757575f },

        new float[]{}
    };

    /**
     * 17 rules: the four x = 0 shaft ends (indices 4, 5, 9 and 10) carry 8, the terminator carries
     * 0, and all others carry 9.
     */
    private static final int DOUBLE_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 8, 8, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 0
    };

        /**
         * Triple-stroke right arrow drawn as one closed path, with shafts at y 0.492–0.553,
         * 0.291–0.352 and 0.088–0.148. The tip is the vertical edge at x ≈ 1 from 0.291 to 0.352,
         * level with the middle shaft, and the path closes by repeating its first point.
         */
        private static final float TRIPLE_RIGHT_ARROW_OUTLINE[][] =
    {
        { 0.99999994f, 0.35151514f },
        { 0.9166666f, 0.38636363f, 0.8045454f, 0.48030302f },
        { 0.71060604f, 0.55757576f, 0.6318182f, 0.6439394f },
        { 0.5530303f, 0.6439394f },
        { 0.58181816f, 0.6075757f, 0.6333333f, 0.5530303f },
        { 0.0f, 0.5530303f },

        { 0.0f, 0.49242422f },
        { 0.70151514f, 0.49242422f },
        { 0.79696965f, 0.40757576f, 0.8772727f, 0.35151514f },
        { 0.0f, 0.35151514f },

        { 0.0f, 0.29090908f },
        { 0.8727273f, 0.29090908f },
        { 0.8121212f, 0.24545453f, 0.69848484f, 0.14848484f },
        { 0.0f, 0.14848484f },

        { 0.0f, 0.087878786f },
        { 0.6318182f, 0.087878786f },
        { 0.58181816f, 0.034848485f, 0.5530303f, 0.0f },
        { 0.6318182f, 0.0f },
        { 0.7090909f, 0.08484848f, 0.8045454f, 0.1621212f },
        { 0.9166666f, 0.2560606f, 0.99999994f, 0.29090908f },
        { 0.99999994f, 0.35151514f },

        new float[]{}
    };

    /**
     * 22 rules: the six x = 0 shaft ends (indices 5, 6, 9, 10, 13 and 14) carry 8, the terminator
     * carries 0, and the rest carry 9.
     */
    private static final int TRIPLE_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9, 8, 8, 9, 9, 9,
        9, 9, 9, 0
    };

    /**
     * Right arrow crossed by a slash. The slash is a band leaning from x 0.488–0.555 at y 0 up to
     * x 0.245–0.311 at y 0.523, rising above the head's highest point at 0.465. The shaft passes
     * through it at y 0.232–0.292.
     */
    private static final float RIGHT_NOT_ARROW_OUTLINE[][] =
    {
        { 0.99999994f, 0.27575758f },
        { 0.9469697f, 0.29696968f, 0.8742424f, 0.35757574f },
        { 0.8121212f, 0.41060606f, 0.76666665f, 0.4651515f },
        { 0.7272727f, 0.4651515f },
        { 0.77272725f, 0.3651515f, 0.8333333f, 0.29242423f },
        { 0.4181818f, 0.29242423f },

        // Slash
        { 0.31060606f, 0.52272725f },
        { 0.24545453f, 0.52272725f },
        { 0.35151514f, 0.29242423f },

        { 0.0f, 0.29242423f },
        { 0.0f, 0.23181817f },
        { 0.38030303f, 0.23181817f },
        { 0.48787877f, 0.0f },
        { 0.55454546f, 0.0f },
        { 0.4469697f, 0.23181817f },

        { 0.8333333f, 0.23181817f },
        { 0.77272725f, 0.15757576f, 0.7272727f, 0.057575755f },
        { 0.76666665f, 0.057575755f },
        { 0.8121212f, 0.11212121f, 0.8742424f, 0.1651515f },
        { 0.94545454f, 0.22575757f, 0.99999994f, 0.24696968f },
        { 0.99999994f, 0.27575758f },

        new float[]{}
    };
    /**
     * Indices 5 to 8 and 11 to 14, which are the slash and its joins with the shaft, carry 0, as
     * does the terminator. The two x = 0 ends carry 8 and the head points carry 9.
     */
    private static final int RIGHT_NOT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 9, 9, 9,
        9, 9, 9, 0
    };

    /**
     * Two identical right arrows, each a closed path that repeats its first point, separated by an
     * empty entry. The upper copy is the lower one shifted up by 0.4909, so the tip y of 0.2182
     * becomes 0.7091. The constructor mirrors both for LEFT_LEFT_ARROW_CHAR.
     */
    private static final float RIGHT_RIGHT_ARROW_OUTLINE[][] =
    {
        // Right Pointing Arrow (Lower)
        { 0.99999994f, 0.21818182f },
        { 0.9469697f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.81060606f, 0.35454544f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.0f, 0.23484848f },
        { 0.0f, 0.17424242f },

        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.0530303f, 0.8742424f, 0.10757575f },
        { 0.9469697f, 0.16969696f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{},

        // Right Pointing Arrow (Upper)
        { 0.99999994f, 0.7090909f },
        { 0.9469697f, 0.730303f, 0.8742424f, 0.79090905f },
        { 0.81060606f, 0.8454545f, 0.76666665f, 0.8984848f },
        { 0.7272727f, 0.8984848f },
        { 0.77272725f, 0.7984848f, 0.8333333f, 0.72575754f },
        { 0.0f, 0.72575754f },

        { 0.0f, 0.6651515f },
        { 0.8333333f, 0.6651515f },
        { 0.77272725f, 0.59090906f, 0.7272727f, 0.49090907f },
        { 0.76666665f, 0.49090907f },
        { 0.8121212f, 0.5454545f, 0.8742424f, 0.5984848f },
        { 0.9469697f, 0.660606f, 0.99999994f, 0.68030304f },
        { 0.99999994f, 0.7090909f },

        new float[]{}
    };

    /**
     * Each 14-rule half serves one arrow: 9 on the head points, 8 on the x = 0 shaft ends at
     * offsets 5 and 6, and 0 on the closing empty entry.
     */
    private static final int RIGHT_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 0,
        9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 0
    };

    /**
     * A left-pointing arrow below (y 0 to 0.408) and a right-pointing arrow above (y 0.348 to
     * 0.756), as two closed paths. Because the constructor mirrors this table for
     * RIGHT_ARROW_LEFT_ARROW_CHAR, that codepoint gets the right-pointing arrow below instead.
     */
    private static final float LEFT_ARROW_RIGHT_ARROW_OUTLINE[][] =
    {
        // Left Pointing Arrow (Lower)
        { 0.99999994f, 0.23333332f },
        { 0.1651515f, 0.23333332f },
        { 0.22575757f, 0.30757576f, 0.27272725f, 0.40757576f },
        { 0.23181817f, 0.40757576f },
        { 0.18787879f, 0.3530303f, 0.12575758f, 0.29999998f },
        { 0.0530303f, 0.23787878f, 0.0f, 0.21818182f },
        { 0.0f, 0.18939394f },
        { 0.05151515f, 0.1681818f, 0.12575758f, 0.10757575f },
        { 0.18939394f, 0.0530303f, 0.23181817f, 0.0f },
        { 0.27272725f, 0.0f },
        { 0.22575757f, 0.099999994f, 0.1651515f, 0.17272727f },
        { 0.99999994f, 0.17272727f },
        { 0.99999994f, 0.23333332f },

        new float[]{},

        // Right Pointing Arrow (Upper)
        { 0.99999994f, 0.56666666f },
        { 0.9469697f, 0.58787876f, 0.8742424f, 0.65f },
        { 0.8121212f, 0.7030303f, 0.76666665f, 0.7560606f },
        { 0.7272727f, 0.7560606f },
        { 0.77272725f, 0.6560606f, 0.8333333f, 0.5833333f },
        { 0.0f, 0.5833333f },

        { 0.0f, 0.52272725f },
        { 0.8333333f, 0.52272725f },
        { 0.77272725f, 0.44848484f, 0.7272727f, 0.34848484f },
        { 0.76666665f, 0.34848484f },
        { 0.81060606f, 0.40303028f, 0.8742424f, 0.4560606f },
        { 0.9469697f, 0.5181818f, 0.99999994f, 0.5393939f },
        { 0.99999994f, 0.56666666f },

        new float[]{}
    };

    /**
     * In the lower, left-pointing half the pattern is reversed: the shaft corners at x ≈ 1
     * (offsets 0, 11 and 12) carry 9 and the whole head carries 8. The upper half follows the
     * plain right-arrow pattern.
     */
    private static final int LEFT_ARROW_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 0,
        9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 0
    };

    /**
     * Double-stroke arrow with heads at both ends. The first closed path is the outer boundary.
     * After the empty entry, a second closed path traces the gap between the two strokes, a lens
     * from x 0.107 to 0.893 between y 0.155 and 0.296.
     */
    private static final float DOUBLE_LEFT_RIGHT_ARROW_OUTLINE[][] =
    {
        { 1.0f, 0.2556391f },
        { 0.8255639f, 0.30977443f, 0.7458647f, 0.45112783f },
        { 0.6661654f, 0.45112783f },
        { 0.6932331f, 0.40150377f, 0.7308271f, 0.35639098f },
        { 0.26766917f, 0.35639098f },

        { 0.30676693f, 0.40150377f, 0.33233082f, 0.45112783f },
        { 0.25263157f, 0.45112783f },
        { 0.17293233f, 0.30977443f, 0.0f, 0.2556391f },
        { 0.0f, 0.19699249f },
        { 0.17293233f, 0.14285715f, 0.25263157f, 0.0f },
        { 0.33233082f, 0.0f },
        { 0.30676693f, 0.05263158f, 0.26766917f, 0.094736844f },
        { 0.7308271f, 0.094736844f },
        { 0.6932331f, 0.05263158f, 0.6661654f, 0.0f },
        { 0.7458647f, 0.0f },
        { 0.8255639f, 0.14285715f, 1.0f, 0.19699249f },
        { 1.0f, 0.2556391f },

        // Diamond
        new float[]{},
        { 0.8932331f, 0.22706766f },
        { 0.8345865f, 0.18646617f, 0.7954887f, 0.15488721f },
        { 0.20451128f, 0.15488721f },
        { 0.16541353f, 0.18646617f, 0.10676692f, 0.22706766f },
        { 0.16541353f, 0.2661654f, 0.20451128f, 0.2962406f },
        { 0.7954887f, 0.2962406f },
        { 0.8345865f, 0.2661654f, 0.8932331f, 0.22706766f },

        new float[]{}
    };

    /**
     * 26 rules: in both paths every point left of x = 0.5 carries 8 and every point right of it
     * carries 9. The terminators at indices 17 and 25 carry 0.
     */
    private static final int DOUBLE_LEFT_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 0,
        9, 9, 8, 8, 8, 9, 9, 0
    };

    /**
     * Double-stroke right arrow with a slash. The 23-point outer path runs both strokes through
     * the slash, which spans y 0 to 0.602. The inner path traces only the part of the gap to the
     * right of the slash, from x 0.397 to 0.892.
     */
    private static final float NOT_RIGHT_ARROW_OUTLINE[][] =
    {
        { 0.99999994f, 0.330303f },
        { 0.8242424f, 0.38484848f, 0.74545455f, 0.5272727f },
        { 0.6651515f, 0.5272727f },
        { 0.6909091f, 0.47727272f, 0.730303f, 0.43181816f },
        { 0.3712121f, 0.43181816f },
        { 0.29999998f, 0.6015151f },
        { 0.23484848f, 0.6015151f },
        { 0.30606058f, 0.43181816f },
        { 0.0f, 0.43181816f },
        { 0.0f, 0.3712121f },
        { 0.330303f, 0.3712121f },
        { 0.39090908f, 0.22878787f },
        { 0.0f, 0.22878787f },
        { 0.0f, 0.1681818f },
        { 0.41666666f, 0.1681818f },
        { 0.48787877f, 0.0f },
        { 0.55454546f, 0.0f },
        { 0.48333332f, 0.1681818f },
        { 0.730303f, 0.1681818f },
        { 0.6909091f, 0.12424242f, 0.6651515f, 0.07272727f },
        { 0.74545455f, 0.07272727f },
        { 0.82575756f, 0.21666665f, 0.99999994f, 0.2712121f },
        { 0.99999994f, 0.330303f },

        // Diamond
        new float[]{},
        { 0.8924242f, 0.30151513f },
        { 0.8363636f, 0.2621212f, 0.79393935f, 0.22878787f },
        { 0.45757574f, 0.22878787f },
        { 0.39696968f, 0.3712121f },
        { 0.79393935f, 0.3712121f },
        { 0.82878786f, 0.3439394f, 0.8924242f, 0.30151513f },

        new float[]{}
    };

    /**
     * 31 rules: head points carry 9 and the four x = 0 stroke ends carry 8. Every slash point
     * carries 0, including the inner path's slash-side corners at indices 26 and 27, as do the
     * terminators at 23 and 30.
     */
    private static final int NOT_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 0, 0, 0, 0, 8, 8, 0, 0, 8, 8, 0, 0, 0, 0,
        9, 9, 9, 9, 9, 0, 9, 9, 0, 0, 9, 9, 0
    };

    /**
     * Double-stroke arrow with heads at both ends and a slash. The 25-point outer path is followed
     * by two inner paths, because the slash splits the gap between the strokes into a right part
     * (x 0.516 to 0.893) and a left part (x 0.107 to 0.484).
     */
    private static final float NOT_LEFT_RIGHT_ARROW_OUTLINE[][] =
    {
        { 1.0f, 0.32781956f },
        { 0.8255639f, 0.38195488f, 0.7458647f, 0.5233083f },
        { 0.6661654f, 0.5233083f },
        { 0.6917293f, 0.47368422f, 0.7308271f, 0.42857143f },
        { 0.5007519f, 0.42857143f },
        { 0.45864663f, 0.5969925f },
        { 0.3924812f, 0.5969925f },
        { 0.43458647f, 0.42857143f },
        { 0.26766917f, 0.42857143f },
        { 0.3082707f, 0.47368422f, 0.33233082f, 0.5233083f },
        { 0.25263157f, 0.5233083f },
        { 0.17443609f, 0.38195488f, 0.0f, 0.32781956f },
        { 0.0f, 0.26917294f },
        { 0.17293233f, 0.2150376f, 0.25263157f, 0.07218045f },
        { 0.33233082f, 0.07218045f },
        { 0.3082707f, 0.12330827f, 0.26766917f, 0.1669173f },
        { 0.49924812f, 0.1669173f },
        { 0.5413534f, 0.0f },
        { 0.606015f, 0.0f },
        { 0.56541353f, 0.1669173f },
        { 0.7308271f, 0.1669173f },
        { 0.6917293f, 0.12330827f, 0.6661654f, 0.07218045f },
        { 0.7458647f, 0.07218045f },
        { 0.8255639f, 0.2150376f, 1.0f, 0.26917294f },
        { 1.0f, 0.32781956f },

        // Diamond
        new float[]{},
        { 0.8932331f, 0.29924813f },
        { 0.8360902f, 0.26015037f, 0.7954887f, 0.22706766f },
        { 0.55037594f, 0.22706766f },
        { 0.51578945f, 0.36842105f },
        { 0.7954887f, 0.36842105f },
        { 0.8300752f, 0.3413534f, 0.8932331f, 0.29924813f },

        new float[]{},

        { 0.48421052f, 0.22706766f },
        { 0.20451128f, 0.22706766f },
        { 0.16390978f, 0.26015037f, 0.10676692f, 0.29924813f },
        { 0.16992481f, 0.3413534f, 0.20451128f, 0.36842105f },
        { 0.44962406f, 0.36842105f },
        { 0.48421052f, 0.22706766f },

        new float[]{}
    };

    /**
     * 40 rules: right-head points carry 9, left-head points carry 8, and slash points in the outer
     * and both inner paths carry 0. The empty entries at indices 25, 32 and 39 also carry 0.
     */
    private static final int NOT_LEFT_RIGHT_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 0,
        0, 0, 9, 9, 9, 9, 9, 0, 9, 9, 0, 0, 9, 9, 0, 0, 8, 8,
        8, 0, 0, 0
    };

    /**
     * Right arrow whose tail ends in a vertical bar 0.059 wide, spanning the full height from 0 to
     * 0.408. The path leaves the shaft top at x 0.059, goes round the bar and rejoins the shaft
     * bottom at y 0.174.
     */
    private static final float RIGHT_TEE_ARROW_OUTLINE[][] =
    {
        { 0.99999994f, 0.21818182f },
        { 0.9469697f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.8121212f, 0.3530303f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.05909091f, 0.23484848f },
        { 0.05909091f, 0.40757576f },
        { 0.0f, 0.40757576f },

        // Tee
        { 0.0f, 0.0f },
        { 0.05909091f, 0.0f },
        { 0.05909091f, 0.17424242f },

        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.054545455f, 0.8742424f, 0.10757575f },
        { 0.94545454f, 0.1681818f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{}
    };

    /**
     * 18 rules: the six bar points (indices 5 to 10) carry 8, the head carries 9 and the
     * terminator carries 0.
     */
    private static final int RIGHT_TEE_ARROW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 0
    };

    /**
     * The tail bar of RIGHT_TEE_ARROW_OUTLINE plus a second head behind the tip, with its barbs
     * between x 0.497 and 0.738.
     */
    private static final float MAP_OUTLINE[][] =
    {
        { 0.99999994f, 0.21818182f },
        { 0.94545454f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.8121212f, 0.3530303f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.73787874f, 0.23484848f },
        { 0.630303f, 0.29545453f, 0.53787875f, 0.40757576f },
        { 0.49696967f, 0.40757576f },
        { 0.54393935f, 0.30757576f, 0.6045454f, 0.23484848f },

        { 0.05909091f, 0.23484848f },
        { 0.05909091f, 0.40757576f },
        { 0.0f, 0.40757576f },

        { 0.0f, 0.0f },
        { 0.05909091f, 0.0f },
        { 0.05909091f, 0.17424242f },

        { 0.6045454f, 0.17424242f },
        { 0.54393935f, 0.099999994f, 0.49696967f, 0.0f },
        { 0.53787875f, 0.0f },
        { 0.630303f, 0.11212121f, 0.73787874f, 0.17424242f },

        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.054545455f, 0.8742424f, 0.10757575f },
        { 0.94545454f, 0.1681818f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{}
    };

    /**
     * 26 rules: both heads carry 9, so the inner head's points (indices 5 to 8 and 15 to 18) share
     * the tip's rule. The six bar points carry 8.
     */
    private static final int MAP_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 9, 9, 9,
        9, 9, 9, 9, 9, 9, 9, 0
    };

    /**
     * The two-headed shape of MAP_OUTLINE without the tail bar; the shaft simply ends at x = 0
     * between y 0.174 and 0.235.
     */
    private static final float RARR_OUTLINE[][] =
    {
        { 0.99999994f, 0.21818182f },
        { 0.9469697f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.8121212f, 0.3530303f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.73787874f, 0.23484848f },
        { 0.630303f, 0.29545453f, 0.53787875f, 0.40757576f },
        { 0.49696967f, 0.40757576f },
        { 0.54393935f, 0.30757576f, 0.6045454f, 0.23484848f },

        { 0.0f, 0.23484848f },
        { 0.0f, 0.17424242f },

        { 0.6045454f, 0.17424242f },
        { 0.54393935f, 0.099999994f, 0.49696967f, 0.0f },
        { 0.53787875f, 0.0f },
        { 0.630303f, 0.11212121f, 0.73787874f, 0.17424242f },

        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.054545455f, 0.8742424f, 0.10757575f },
        { 0.9469697f, 0.1681818f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{}
    };

    /**
     * Only the two x = 0 shaft ends (indices 9 and 10) carry 8; both heads carry 9 and the
     * terminator carries 0.
     */
    private static final int RARR_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9,
        9, 9, 9, 0
    };

    /**
     * Right arrow with a curved tail. From the shaft top at x 0.236, the path sweeps out to (0,
     * 0.408), in to (0.135, 0.205) and out to (0, 0), then back to the shaft bottom. It closes by
     * repeating its first point.
     */
    private static final float RARRTL_OUTLINE[][] =
    {
        { 0.99999994f, 0.21818182f },
        { 0.94545454f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.8121212f, 0.3530303f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.23636363f, 0.23484848f },
        { 0.14696969f, 0.28484848f, 0.03939394f, 0.40757576f },
        { 0.0f, 0.40757576f },
        { 0.049999997f, 0.29696968f, 0.13484848f, 0.20454545f },
        { 0.049999997f, 0.11060606f, 0.0f, 0.0f },
        { 0.03939394f, 0.0f },
        { 0.14696969f, 0.12424242f, 0.23636363f, 0.17424242f },
        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.054545455f, 0.8742424f, 0.10757575f },
        { 0.94545454f, 0.1681818f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{}
    };
    /**
     * 19 rules: the seven tail points (indices 5 to 11) carry 8, the head carries 9 and the
     * terminator carries 0.
     */
    private static final int RARRTL_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9,
        0
    };

    /**
     * Double-headed arrow with a wave in the shaft, between a left head at x 0 to 0.273 and the
     * usual right head. The top edge rises to y 0.292 near x 0.39–0.45 and dips to 0.176 near
     * 0.58. The bottom edge follows about 0.06 lower.
     */
    private static final float HARRW_OUTLINE[][] =
    {
        { 0.99999994f, 0.21818182f },
        { 0.94545454f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.8121212f, 0.3530303f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.6439394f, 0.23484848f },
        { 0.580303f, 0.17575757f },
        { 0.44848484f, 0.29242423f },
        { 0.39090908f, 0.29242423f },
        { 0.32575756f, 0.23484848f },
        { 0.1651515f, 0.23484848f },

        { 0.22575757f, 0.30757576f, 0.27272725f, 0.40757576f },
        { 0.23181817f, 0.40757576f },
        { 0.18636364f, 0.3530303f, 0.12575758f, 0.29999998f },
        { 0.054545455f, 0.23939393f, 0.0f, 0.21818182f },
        { 0.0f, 0.18939394f },
        { 0.054545455f, 0.1681818f, 0.12575758f, 0.10757575f },
        { 0.18636364f, 0.054545455f, 0.23181817f, 0.0f },
        { 0.27272725f, 0.0f },
        { 0.22575757f, 0.099999994f, 0.1651515f, 0.17424242f },
        { 0.3560606f, 0.17424242f },
        { 0.41969696f, 0.23181817f },
        { 0.55151516f, 0.11515151f },
        { 0.60909086f, 0.11515151f },
        { 0.6727272f, 0.17424242f },

        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.054545455f, 0.8742424f, 0.10757575f },
        { 0.94545454f, 0.1681818f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{}
    };

    /**
     * 32 rules: wave points (indices 5 to 9 and 20 to 24) carry 0, the left head and the shaft
     * points beside it carry 8, and the right head carries 9.
     */
    private static final int HARRW_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8,
        8, 8, 0, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 0
    };

    /**
     * Right arrow whose shaft zigzags between x 0 and about 0.565, with peaks at y 0.292 and
     * troughs at 0.115, before straightening into the head at x 0.833.
     */
    private static final float ZIGRARR_OUTLINE[][] =
    {
        { 0.99999994f, 0.21818182f },
        { 0.94545454f, 0.23939393f, 0.8742424f, 0.29999998f },
        { 0.8121212f, 0.3530303f, 0.76666665f, 0.40757576f },
        { 0.7272727f, 0.40757576f },
        { 0.77272725f, 0.30757576f, 0.8333333f, 0.23484848f },
        { 0.54090905f, 0.23484848f },
        { 0.47727272f, 0.16969696f },
        { 0.3560606f, 0.29242423f },
        { 0.29696968f, 0.29242423f },
        { 0.17575757f, 0.16969696f },
        { 0.11060605f, 0.23484848f },

        { 0.0f, 0.23484848f },
        { 0.0f, 0.17424242f },
        { 0.08697282f, 0.17424242f },
        { 0.14545454f, 0.11515151f },
        { 0.20454545f, 0.11515151f },
        { 0.32575756f, 0.23787878f },
        { 0.44848484f, 0.11515151f },
        { 0.5060606f, 0.11515151f },
        { 0.5651515f, 0.17424242f },

        { 0.8333333f, 0.17424242f },
        { 0.77272725f, 0.099999994f, 0.7272727f, 0.0f },
        { 0.76666665f, 0.0f },
        { 0.8121212f, 0.054545455f, 0.8742424f, 0.10757575f },
        { 0.94545454f, 0.1681818f, 0.99999994f, 0.18939394f },
        { 0.99999994f, 0.21818182f },

        new float[]{}
    };

    /**
     * 27 rules: all zigzag points carry 0, only the two x = 0 ends (indices 11 and 12) carry 8,
     * and the head carries 9.
     */
    private static final int ZIGRARR_MORPH_RULES[] =
    {
        9, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 8, 8, 0, 0, 0, 0, 0,
        0, 0, 9, 9, 9, 9, 9, 9, 0
    };

    private boolean minimumWidth = false;
    private char stretchyChar;
    /**
     * Set by the constructor for left-pointing forms; morphGlyph then mirrors the glyph left to
     * right after the superclass morph.
     */
    private boolean horizontalReflection = false;
    /**
     * Set for the downward harpoons, so the single barb of RIGHT_VECTOR_OUTLINE ends up on the
     * other side of the shaft.
     */
    private boolean verticalReflection = false;

    /**
     * Instantiates a stretchy arrow renderer for given stretchy char.
     *
     * @param stretchyChar the stretchy character to be rendered.
     */
    public WmiHorizontalStretchyArrowRenderer(char stretchyChar)
    {
        super();

        // Chooses the outline and its rules together. In every case the rules array has exactly
        // one entry per outline entry, empty terminators included.
        switch (stretchyChar)
        {
            // Both arrows share the right-pointing table; the second switch marks only
            // LEFT_ARROW_CHAR for mirroring.
            case RIGHT_ARROW_CHAR:
            case LEFT_ARROW_CHAR:
                outline = RIGHT_ARROW_OUTLINE;
                morphRules = RIGHT_ARROW_MORPH_RULES;
                break;
            // All four harpoons share the one-barb table; the second switch sets the flips that
            // move the barb.
            case RIGHT_HARPOON_UP_CHAR:
            case RIGHT_HARPOON_DOWN_CHAR:
            case LEFT_HARPOON_UP_CHAR:
            case LEFT_HARPOON_DOWN_CHAR:
                outline = RIGHT_VECTOR_OUTLINE;
                morphRules = RIGHT_VECTOR_MORPH_RULES;
                break;
      
            case LEFT_RIGHT_ARROW_CHAR:
                outline = DOUBLE_ENDED_ARROW_OUTLINE;
                morphRules = DOUBLE_ENDED_ARROW_MORPH_RULES;
                break;
            // The combining overline is stretched as a plain bar with no head.
            case HORIZONTAL_BAR_CHAR:
                outline = CONJUGATE_OUTLINE;
                morphRules = CONJUGATE_MORPH_RULES;
                break;
            case EQUILIBRIUM_CHAR:
            case REVERSE_EQUILIBRIUM_CHAR:
                outline = EQUILIBRIUM_OUTLINE;
                morphRules = EQUILIBRIUM_MORPH_RULES;
                break;
            case DOUBLE_LEFT_ARROW_CHAR:
            case DOUBLE_RIGHT_ARROW_CHAR:
                outline = DOUBLE_RIGHT_ARROW_OUTLINE;
                morphRules = DOUBLE_RIGHT_ARROW_MORPH_RULES;
                break;
            case TRIPLE_LEFT_ARROW_CHAR:
            case TRIPLE_RIGHT_ARROW_CHAR:
                outline = TRIPLE_RIGHT_ARROW_OUTLINE;
                morphRules = TRIPLE_RIGHT_ARROW_MORPH_RULES;
                break;
            case LEFT_NOT_ARROW_CHAR:
            case RIGHT_NOT_ARROW_CHAR:
                outline = RIGHT_NOT_ARROW_OUTLINE;
                morphRules = RIGHT_NOT_ARROW_MORPH_RULES;
                break;
            case LEFT_LEFT_ARROW_CHAR:
            case RIGHT_RIGHT_ARROW_CHAR:
                outline = RIGHT_RIGHT_ARROW_OUTLINE;
                morphRules = RIGHT_RIGHT_ARROW_MORPH_RULES;
                break;
            case LEFT_ARROW_RIGHT_ARROW_CHAR:
            case RIGHT_ARROW_LEFT_ARROW_CHAR:
                outline = LEFT_ARROW_RIGHT_ARROW_OUTLINE;
                morphRules = LEFT_ARROW_RIGHT_ARROW_MORPH_RULES;
                break;
            case DOUBLE_LEFT_RIGHT_ARROW_CHAR:
                outline = DOUBLE_LEFT_RIGHT_ARROW_OUTLINE;
                morphRules = DOUBLE_LEFT_RIGHT_ARROW_MORPH_RULES;
                break;
            case NOT_LEFT_ARROW_CHAR:
            case NOT_RIGHT_ARROW_CHAR:
                outline = NOT_RIGHT_ARROW_OUTLINE;
                morphRules = NOT_RIGHT_ARROW_MORPH_RULES;
                break;
            case NOT_LEFT_RIGHT_ARROW_CHAR:
                outline = NOT_LEFT_RIGHT_ARROW_OUTLINE;
                morphRules = NOT_LEFT_RIGHT_ARROW_MORPH_RULES;
                break;
            case RIGHT_TEE_ARROW_CHAR:
                outline = RIGHT_TEE_ARROW_OUTLINE;
                morphRules = RIGHT_TEE_ARROW_MORPH_RULES;
                break;
            case MAP_CHAR:
                outline = MAP_OUTLINE;
                morphRules = MAP_MORPH_RULES;
                break;
            case LARR_CHAR:
            case RARR_CHAR:
                outline = RARR_OUTLINE;
                morphRules = RARR_MORPH_RULES;
                break;
            case LARRTL_CHAR:
            case RARRTL_CHAR:
                outline = RARRTL_OUTLINE;
                morphRules = RARRTL_MORPH_RULES;
                break;
            case HARRW_CHAR:
                outline = HARRW_OUTLINE;
                morphRules = HARRW_MORPH_RULES;
                break;
            case ZIGRARR_CHAR:
                outline = ZIGRARR_OUTLINE;
                morphRules = ZIGRARR_MORPH_RULES;
                break;
            // Any other codepoint leaves outline and morphRules as the superclass constructor set
            // them. If outline is then null, applyRenderer rejects the operator.
            default:
                break;
        }

        // Independent second pass that sets the mirror flags. Codepoints not listed here,
        // including every symmetric or right-pointing form, keep both flags false.
        switch (stretchyChar)
        {
            // These left forms reuse a right-pointing table and need only a left-right flip.
            case LEFT_ARROW_CHAR:
            case LEFT_HARPOON_UP_CHAR:
            case EQUILIBRIUM_CHAR:
            case TRIPLE_LEFT_ARROW_CHAR:
            case DOUBLE_LEFT_ARROW_CHAR:
            case LEFT_NOT_ARROW_CHAR:
            case RIGHT_ARROW_LEFT_ARROW_CHAR:
            case LEFT_LEFT_ARROW_CHAR:
            case NOT_LEFT_ARROW_CHAR:
            case LARR_CHAR:
            case LARRTL_CHAR:
                horizontalReflection = true;
                break;
            // The left downward harpoon needs both flips: horizontal to point left, and vertical
            // to move the barb across the shaft.
            case LEFT_HARPOON_DOWN_CHAR:
                horizontalReflection = true;
                verticalReflection = true;
                break;
            // The downward right harpoon keeps its direction and needs only the vertical flip.
            case RIGHT_HARPOON_DOWN_CHAR:
                verticalReflection = true;
                break;
        }
    }

    /*
     * @see com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyRenderer#morphGlyph(float[][], Font,int)
     */
    protected void morphGlyph(float glyphData[][], Font font, int width)
    {
        // The superclass morph runs first at the requested width. The flips that follow receive
        // the same glyphData array, so they act on the morphed shape.
        super.morphGlyph(glyphData, font, width);
        if (horizontalReflection)
        {
            horizontalReflection(glyphData);
        }
        if (verticalReflection)
        {
            verticalReflection(glyphData);
        }
    }

    /**
     * Compute the width of the base for the stretchy operator, taking any
     * padding into account, as well as all other views in the parent.
     *
     * @param op The view to compute the base width of.
     * @param baseView The base view.
     * @throws WmiNoReadAccessException if the caller doesn't have read access to the document.
     */
    private int calculateBaseWidth(WmiMathOperatorView op, WmiPositionedView baseView)
        throws WmiNoReadAccessException
    {
        WmiCompositeView parent = op.getParentView();

        int bonusSpace = 0;
        if (parent instanceof WmiMathInlineView)
        {
            for (int i = 0; i < parent.getChildCount(); i++)
            {
                if (parent.getChild(i) != op)
                {
                    bonusSpace += ((WmiPositionedView)parent.getChild(i)).getWidth();
                }
            }
        }

        return Math.max(MINIMUM_ARROW_WIDTH * op.getFont().getSize() / FONT_SCALE_FACTOR,
                        baseView.getWidth() - bonusSpace - op.getLeftPadding() - op.getRightPadding());
    }

    /*
     * @see com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyRenderer#applyRenderer(com.tallezo.mathdoc.view.math.WmiMathOperatorView)
     */
    public boolean applyRenderer(WmiMathOperatorView inlineView) throws WmiNoReadAccessException
    {
        // Java evaluates super.applyRenderer before the null check, so the superclass is called
        // even when no outline was chosen. The result is true only if that call succeeds and an
        // outline exists.
        if (super.applyRenderer(inlineView) && outline != null)
        {
            return true;
        }
        return false;
    }

    /*
     * @see com.tallezo.mathdoc.view.math.renderers.WmiHorizontalStretchyRenderer#minimizeStretchyOperator(com.tallezo.mathdoc.view.math.WmiMathOperatorView)
     */
    public void minimizeStretchyOperator(WmiMathOperatorView op)
    {
        // Uses a fixed width of 20, regardless of font size or codepoint.
        op.setWidth(MINIMUM_WIDTH);
    }
}
