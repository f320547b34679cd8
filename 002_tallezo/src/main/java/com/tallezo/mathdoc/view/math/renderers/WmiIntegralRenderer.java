/*
 * Draws integral-style operators from fixed outlines, stretching each to the height of the math
 * row it sits in and clamping that height to between two and eight times the rounded font size.
 * layoutView finds the enclosing row and measures its tallest child, skipping children that lead
 * with an operator drawn by this same renderer instance and skipping the branch that holds the
 * target view. It then gets a glyph from the inherited cache, building one with createGlyph on a
 * miss, and sets the view's width from it. createGlyph copies the subclass's outline, passes it to
 * the inherited stretching code with the subclass's rule table, and repeats the shape side by side
 * when glyphCopies is more than one. The nested subclasses swap in other outlines and rule tables,
 * or only the copy count, and all share one baseline provider.
 */
package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;
import java.awt.geom.Rectangle2D;

/**
 * Renders the integral operator, scaled to match the current font size.
 */
public class WmiIntegralRenderer extends WmiGlyphRenderer
{
    /**
     * One stateless provider is set on every view this renderer lays out. Its baseline is half the
     * view's height plus a third of the font's maximum ascent.
     */
    private static final WmiBaselineProvider INTEGRAL_BASELINE_SOURCE = new WmiIntegralBaselineProvider();

    /**
     * Lower bound on the stretched height, as a multiple of the rounded font size. layoutView also
     * uses it as the fixed height when stretchy operators are turned off.
     */
    private static final int MIN_SCALE = 2;
    /**
     * Upper bound on the stretched height, as a multiple of the rounded font size. A 12-point font
     * caps the glyph at 96.
     */
    private static final int MAX_SCALE = 8;

    /**
     * Rows of coordinate pairs for the plain glyph, with x at even indices and y at odd ones. The
     * array is shared by every glyph this class builds, so createGlyph copies it before stretching
     * or shifting anything.
     */
    private static final float[][] OUTLINE = {
        { 0.4742268f, 0.065979354f },
        { 0.4742268f, 0.080412365f, 0.46030927f, 0.09381444f },
        { 0.44639176f, 0.10721651f, 0.43195876f, 0.10721651f },
        { 0.41340205f, 0.10721651f, 0.39175257f, 0.07680413f },
        { 0.37010312f, 0.04639175f, 0.3515464f, 0.04639175f },
        { 0.32577318f, 0.04639175f, 0.30721653f, 0.09587631f },
        { 0.2958763f, 0.12886599f, 0.29175258f, 0.16804123f },
        { 0.2886598f, 0.19381444f, 0.28556702f, 0.3072165f },
        { 0.28247425f, 0.35876286f, 0.27835053f, 0.4628866f },
        { 0.27113402f, 0.68762887f, 0.26082474f, 0.74948454f },
        { 0.23195878f, 0.9402062f, 0.14123712f, 0.98556703f },
        { 0.11340207f, 1.0f, 0.067010306f, 1.0f },
        { 0.04226804f, 1.0f, 0.02113402f, 0.98298967f },
        { 0.0f, 0.96597934f, 0.0f, 0.9412371f },
        { 0.0f, 0.92371136f, 0.013917526f, 0.90979385f },
        { 0.027835052f, 0.8958763f, 0.045360826f, 0.8958763f },
        { 0.065979384f, 0.8958763f, 0.08505155f, 0.9298969f },
        { 0.10412372f, 0.96391755f, 0.12474228f, 0.96391755f },
        { 0.14742269f, 0.96391755f, 0.16494846f, 0.9185567f },
        { 0.17628866f, 0.88659793f, 0.1814433f, 0.8525773f },
        { 0.18762888f, 0.8072165f, 0.18969072f, 0.72783506f },
        { 0.19793814f, 0.4216495f, 0.22371136f, 0.23608245f },
        { 0.25567013f, 0.0f, 0.39896908f, 0.0f },
        { 0.4742268f, 0.0f, 0.4742268f, 0.065979354f }
    };

    /**
     * One stretch rule per OUTLINE row, 24 of each, read by the inherited stretchScale through
     * getStretchRules. Keep the lengths equal when editing either array, because the rule at a
     * given index goes with the outline row at the same index.
     */
    private static final int[] MORPH_RULES = {
        1, 1, 1, 1, 1,
        1, 1, 1, 1, 3,
        3, 3, 3, 3, 3,
        3, 3, 3, 3, 3,
        3, 1, 1, 1
        };

    /**
     * Template method that createGlyph calls for the shape to copy. Subclasses override it
     * together with getStretchRules, so outline and rules always come from the same class.
     */
    protected float[][] getGlyphOutline()
    {
        return OUTLINE;
    }


    /**
     * Passed to stretchScale by morphGlyph. It must pair row for row with whatever getGlyphOutline
     * returns in the same class.
     */
    protected int[] getStretchRules()
    {
        return MORPH_RULES;
    }


    /**
     * Keeps all the inherited layout, caching and copy logic and swaps in only its own outline and
     * rule table.
     */
    public static class WmiContourIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * Outline with three runs of rows, each ended by an empty row, 42 rows in all. createGlyph
         * copies the empty rows as zero-length arrays, and the x-offset loop skips them.
         */
        private static final float[][] CONTOUR_OUTLINE = {
            { 0.47835055f, 0.5f },
            { 0.47835055f, 0.5917525f, 0.41649488f, 0.6603093f },
            { 0.3546392f, 0.72886604f, 0.26391754f, 0.73814434f },
            { 0.2474227f, 0.8525773f, 0.21340209f, 0.91237116f },
            { 0.16391753f, 1.0f, 0.068041235f, 1.0f },
            { 0.04329897f, 1.0f, 0.02216495f, 0.98298967f },
            { 0.00103093f, 0.96597934f, 0.00103093f, 0.9412371f },
            { 0.00103093f, 0.92371136f, 0.014948457f, 0.90979385f },
            { 0.028865982f, 0.8958763f, 0.046391755f, 0.8958763f },
            { 0.06701031f, 0.8958763f, 0.08608249f, 0.9298969f },
            { 0.10515464f, 0.96391755f, 0.12577319f, 0.96391755f },
            { 0.18350518f, 0.96391755f, 0.19072166f, 0.7340206f },
            { 0.10721649f, 0.71752584f, 0.05360825f, 0.65103096f },
            { 0.0f, 0.5845361f, 0.0f, 0.5f },
            { 0.0f, 0.40618557f, 0.06391753f, 0.33711338f },
            { 0.12783505f, 0.26804122f, 0.22164951f, 0.26185566f },
            { 0.2360825f, 0.14639172f, 0.26391754f, 0.09072163f },
            { 0.30824745f, 0.0f, 0.40000004f, 0.0f },
            { 0.47525775f, 0.0f, 0.47525775f, 0.065979354f },
            { 0.47525775f, 0.081443295f, 0.46134022f, 0.094329864f },
            { 0.4474227f, 0.10721651f, 0.4329897f, 0.10721651f },
            { 0.414433f, 0.10721651f, 0.39329898f, 0.07680413f },
            { 0.372165f, 0.04639175f, 0.35257733f, 0.04639175f },
            { 0.2917526f, 0.04639175f, 0.2876289f, 0.26597938f },
            { 0.37113404f, 0.2824742f, 0.4247423f, 0.34896907f },
            { 0.47835055f, 0.41546392f, 0.47835055f, 0.5f },
            new float[0],
            { 0.4247423f, 0.5f },
            { 0.4247423f, 0.4371134f, 0.38608247f, 0.38659796f },
            { 0.3474227f, 0.33608246f, 0.28659797f, 0.32061857f },
            { 0.28350517f, 0.36804125f, 0.27938145f, 0.4628866f },
            { 0.27835053f, 0.53608245f, 0.2701031f, 0.6835052f },
            { 0.33711344f, 0.672165f, 0.38092786f, 0.6201031f },
            { 0.4247423f, 0.56804127f, 0.4247423f, 0.5f },
            new float[0],
            { 0.214433f, 0.31649485f },
            { 0.14536084f, 0.32474226f, 0.09948454f, 0.37731957f },
            { 0.05360825f, 0.4298969f, 0.05360825f, 0.5f },
            { 0.05360825f, 0.5628866f, 0.09226806f, 0.61340207f },
            { 0.13092783f, 0.66391754f, 0.1917526f, 0.6793815f },
            { 0.19896908f, 0.4628866f, 0.214433f, 0.31649485f },
            new float[0] };

        /**
         * Built in a static block rather than a literal because most of its 42 entries stay at
         * Java's default of zero. Only the indices set below are non-zero.
         */
        private static final int[] CONTOUR_MORPH_RULES;
        static {
            // Length 42 matches CONTOUR_OUTLINE's 42 rows, empty rows included, so rule indices
            // line up with row indices.
            CONTOUR_MORPH_RULES = new int[42];
            CONTOUR_MORPH_RULES[3] = 3;
            CONTOUR_MORPH_RULES[4] = 3;
            CONTOUR_MORPH_RULES[5] = 3;
            CONTOUR_MORPH_RULES[6] = 3;
            CONTOUR_MORPH_RULES[7] = 3;
            CONTOUR_MORPH_RULES[8] = 3;
            CONTOUR_MORPH_RULES[9] = 3;
            CONTOUR_MORPH_RULES[10] = 3;
            CONTOUR_MORPH_RULES[11] = 7;
            CONTOUR_MORPH_RULES[16] = 1;
            CONTOUR_MORPH_RULES[17] = 1;
            CONTOUR_MORPH_RULES[18] = 1;
            CONTOUR_MORPH_RULES[19] = 1;
            CONTOUR_MORPH_RULES[20] = 1;
            CONTOUR_MORPH_RULES[21] = 1;
            CONTOUR_MORPH_RULES[22] = 1;
            CONTOUR_MORPH_RULES[23] = 6;
        }


        /**
         * Returns the static table itself. createGlyph copies it before changing anything, which
         * keeps this shared array intact across glyphs.
         */
        protected float[][] getGlyphOutline()
        {
            return CONTOUR_OUTLINE;
        }


        /**
         * Pairs index for index with CONTOUR_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return CONTOUR_MORPH_RULES;
        }

    }


    /**
     * Same inherited pipeline as the base class, driven by its own outline and rule table.
     */
    public static class WmiDoubleContourIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * Outline with four runs of rows, each ended by an empty row, 63 rows in all.
         */
        private static final float[][] DOUBLE_CONTOUR_OUTLINE = {
            { 0.7340206f, 0.5f },
            { 0.7340206f, 0.66288656f, 0.5216495f, 0.7195876f },
            { 0.5072165f, 0.8412371f, 0.47319588f, 0.9051547f },
            { 0.42371136f, 1.0f, 0.32371137f, 1.0f },
            { 0.2989691f, 1.0f, 0.27783507f, 0.98298967f },
            { 0.25670105f, 0.96597934f, 0.25670105f, 0.9412371f },
            { 0.25670105f, 0.92371136f, 0.2706186f, 0.90979385f },
            { 0.2845361f, 0.8958763f, 0.30206186f, 0.8958763f },
            { 0.3226804f, 0.8958763f, 0.3417526f, 0.9298969f },
            { 0.36082476f, 0.96391755f, 0.38144332f, 0.96391755f },
            { 0.43917528f, 0.96391755f, 0.44639176f, 0.7340206f },
            { 0.4061856f, 0.73917526f, 0.36701035f, 0.73917526f },
            { 0.31649485f, 0.73917526f, 0.26494846f, 0.7309278f },
            { 0.24948455f, 0.8484536f, 0.21546394f, 0.90927833f },
            { 0.1659794f, 1.0f, 0.068041235f, 1.0f },
            { 0.04329897f, 1.0f, 0.02216495f, 0.98298967f },
            { 0.00103093f, 0.96597934f, 0.00103093f, 0.9412371f },
            { 0.00103093f, 0.92371136f, 0.014948457f, 0.90979385f },
            { 0.028865982f, 0.8958763f, 0.046391755f, 0.8958763f },
            { 0.06701031f, 0.8958763f, 0.08608249f, 0.9298969f },
            { 0.10515464f, 0.96391755f, 0.12577319f, 0.96391755f },
            { 0.18453608f, 0.96391755f, 0.19072166f, 0.7134021f },
            { 0.0f, 0.65360826f, 0.0f, 0.5f },
            { 0.0f, 0.33402064f, 0.21958764f, 0.2783505f },
            { 0.23402062f, 0.15567009f, 0.25979385f, 0.0979381f },
            { 0.30515465f, 0.0f, 0.40000004f, 0.0f },
            { 0.47525775f, 0.0f, 0.47525775f, 0.065979354f },
            { 0.47525775f, 0.081443295f, 0.46134022f, 0.094329864f },
            { 0.4474227f, 0.10721651f, 0.4329897f, 0.10721651f },
            { 0.414433f, 0.10721651f, 0.39329898f, 0.07680413f },
            { 0.372165f, 0.04639175f, 0.35257733f, 0.04639175f },
            { 0.2917526f, 0.04639175f, 0.2876289f, 0.26597938f },
            { 0.32783505f, 0.26082474f, 0.36701035f, 0.26082474f },
            { 0.4216495f, 0.26082474f, 0.47628868f, 0.2701031f },
            { 0.49072164f, 0.15154639f, 0.5175258f, 0.09484537f },
            { 0.5618557f, 0.0f, 0.65567017f, 0.0f },
            { 0.7309278f, 0.0f, 0.7309278f, 0.065979354f },
            { 0.7309278f, 0.081443295f, 0.7170103f, 0.094329864f },
            { 0.7030928f, 0.10721651f, 0.6886598f, 0.10721651f },
            { 0.6701031f, 0.10721651f, 0.6489691f, 0.07680413f },
            { 0.6278351f, 0.04639175f, 0.60824746f, 0.04639175f },
            { 0.5474227f, 0.04639175f, 0.5422681f, 0.28659794f },
            { 0.7340206f, 0.34639177f, 0.7340206f, 0.5f },
            new float[0],
            { 0.6804124f, 0.5f },
            { 0.6804124f, 0.385567f, 0.5412372f, 0.3402062f },
            { 0.53814435f, 0.4484536f, 0.5278351f, 0.66494846f },
            { 0.6804124f, 0.61958766f, 0.6804124f, 0.5f },
            new float[0],
            { 0.4701031f, 0.3226804f },
            { 0.41958767f, 0.31443298f, 0.36701035f, 0.31443298f },
            { 0.32577324f, 0.31443298f, 0.28659797f, 0.31958762f },
            { 0.28350517f, 0.3670103f, 0.27938145f, 0.4628866f },
            { 0.27835053f, 0.5350515f, 0.2701031f, 0.6783505f },
            { 0.3175258f, 0.685567f, 0.36701035f, 0.685567f },
            { 0.40824747f, 0.685567f, 0.4474227f, 0.6804124f },
            { 0.45463923f, 0.46701032f, 0.4701031f, 0.3226804f },
            new float[0],
            { 0.21340209f, 0.33402064f },
            { 0.05360825f, 0.37731957f, 0.05360825f, 0.5f },
            { 0.05360825f, 0.614433f, 0.19278353f, 0.6597938f },
            { 0.19896908f, 0.4690722f, 0.21340209f, 0.33402064f },
            new float[0] };

        /**
         * Zero-filled table of 63 entries, one per DOUBLE_CONTOUR_OUTLINE row. The static block
         * sets only the non-default entries.
         */
        private static final int[] DOUBLE_CONTOUR_MORPH_RULES;
        static {
            // Length has to equal DOUBLE_CONTOUR_OUTLINE's row count, 63, for the rules to line up
            // with their rows.
            DOUBLE_CONTOUR_MORPH_RULES = new int[63];
            DOUBLE_CONTOUR_MORPH_RULES[2] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[3] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[4] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[5] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[6] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[7] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[8] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[9] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[10] = 7;
            DOUBLE_CONTOUR_MORPH_RULES[13] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[14] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[15] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[16] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[17] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[18] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[19] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[20] = 3;
            DOUBLE_CONTOUR_MORPH_RULES[21] = 7;
            DOUBLE_CONTOUR_MORPH_RULES[24] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[25] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[26] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[27] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[28] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[29] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[30] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[31] = 6;
            DOUBLE_CONTOUR_MORPH_RULES[34] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[35] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[36] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[37] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[38] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[39] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[40] = 1;
            DOUBLE_CONTOUR_MORPH_RULES[41] = 6;
        }


        /**
         * Shared static data. createGlyph copies it before stretching, so the table itself is
         * never changed.
         */
        protected float[][] getGlyphOutline()
        {
            return DOUBLE_CONTOUR_OUTLINE;
        }


        /**
         * Pairs index for index with DOUBLE_CONTOUR_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return DOUBLE_CONTOUR_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline again, with its own outline and rule table.
     */
    public static class WmiTripleContourIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * Outline with five runs of rows, each ended by an empty row. Some rows hold a single
         * coordinate pair and others hold two.
         */
        private static final float[][] TRIPLE_CONTOUR_OUTLINE = {
            { 0.9896908f, 0.5f },
            { 0.9896908f, 0.6608248f, 0.7783505f, 0.7134021f },
            { 0.76391757f, 0.8371134f, 0.7309278f, 0.9020619f },
            { 0.68041235f, 1.0f, 0.57938147f, 1.0f },
            { 0.55463916f, 1.0f, 0.5335052f, 0.98298967f },
            { 0.5123712f, 0.96597934f, 0.5123712f, 0.9412371f },
            { 0.5123712f, 0.92371136f, 0.5262887f, 0.90979385f },
            { 0.5402062f, 0.8958763f, 0.557732f, 0.8958763f },
            { 0.57835054f, 0.8958763f, 0.5974227f, 0.9298969f },
            { 0.6164949f, 0.96391755f, 0.6371134f, 0.96391755f },
            { 0.69587636f, 0.96391755f, 0.70206195f, 0.72783506f },
            { 0.6257732f, 0.73814434f, 0.51958764f, 0.73917526f },
            { 0.50309277f, 0.85360825f, 0.4690722f, 0.9134021f },
            { 0.4195876f, 1.0f, 0.32371137f, 1.0f },
            { 0.2989691f, 1.0f, 0.27783507f, 0.98298967f },
            { 0.25670102f, 0.96597934f, 0.25670102f, 0.9412371f },
            { 0.25670102f, 0.92371136f, 0.2706186f, 0.90979385f },
            { 0.2845361f, 0.8958763f, 0.30206186f, 0.8958763f },
            { 0.3226804f, 0.8958763f, 0.3417526f, 0.9298969f },
            { 0.36082473f, 0.96391755f, 0.38144332f, 0.96391755f },
            { 0.43917528f, 0.96391755f, 0.44639176f, 0.73917526f },
            { 0.34226808f, 0.7371134f, 0.26597938f, 0.7247423f },
            { 0.2505155f, 0.84432995f, 0.21649484f, 0.9072165f },
            { 0.16701032f, 1.0f, 0.068041235f, 1.0f },
            { 0.04329897f, 1.0f, 0.02216495f, 0.98298967f },
            { 0.0010309274f, 0.96597934f, 0.0010309274f, 0.9412371f },
            { 0.0010309274f, 0.92371136f, 0.014948451f, 0.90979385f },
            { 0.028865978f, 0.8958763f, 0.04639175f, 0.8958763f },
            { 0.067010306f, 0.8958763f, 0.08608247f, 0.9298969f },
            { 0.10515464f, 0.96391755f, 0.12577319f, 0.96391755f },
            { 0.18350515f, 0.96391755f, 0.1917526f, 0.70721656f },
            { 0.0f, 0.65257734f, 0.0f, 0.5f },
            { 0.0f, 0.33711338f, 0.2185567f, 0.28556702f },
            { 0.23298968f, 0.1587629f, 0.2587629f, 0.1010309f },
            { 0.30309278f, 0.0f, 0.40000004f, 0.0f },
            { 0.47525775f, 0.0f, 0.47525775f, 0.065979354f },
            { 0.47525775f, 0.081443295f, 0.46134022f, 0.094329864f },
            { 0.4474227f, 0.10721651f, 0.4329897f, 0.10721651f },
            { 0.414433f, 0.10721651f, 0.39329898f, 0.07680413f },
            { 0.372165f, 0.04639175f, 0.35257733f, 0.04639175f },
            { 0.29175258f, 0.04639175f, 0.2876289f, 0.27216494f },
            { 0.3659794f, 0.26185566f, 0.47731963f, 0.26082474f },
            { 0.4917526f, 0.14536078f, 0.51958764f, 0.08969069f },
            { 0.5639176f, 0.0f, 0.65567017f, 0.0f },
            { 0.7309278f, 0.0f, 0.7309278f, 0.065979354f },
            { 0.7309278f, 0.081443295f, 0.7170104f, 0.094329864f },
            { 0.7030928f, 0.10721651f, 0.6886599f, 0.10721651f },
            { 0.6701031f, 0.10721651f, 0.6489691f, 0.07680413f },
            { 0.6278351f, 0.04639175f, 0.60824746f, 0.04639175f },
            { 0.5474227f, 0.04639175f, 0.54329896f, 0.26082474f },
            { 0.6515464f, 0.2628866f, 0.7309278f, 0.27731958f },
            { 0.7453609f, 0.1546392f, 0.77216506f, 0.09690724f },
            { 0.8164948f, 0.0f, 0.91134024f, 0.0f },
            { 0.9865979f, 0.0f, 0.9865979f, 0.065979354f },
            { 0.9865979f, 0.081443295f, 0.9726805f, 0.094329864f },
            { 0.9587629f, 0.10721651f, 0.94433f, 0.10721651f },
            { 0.9257733f, 0.10721651f, 0.90463924f, 0.07680413f },
            { 0.8835052f, 0.04639175f, 0.8639175f, 0.04639175f },
            { 0.8030928f, 0.04639175f, 0.79793817f, 0.29175258f },
            { 0.9896908f, 0.34742266f, 0.9896908f, 0.5f },
            new float[0],
            { 0.9360825f, 0.5f },
            { 0.9360825f, 0.3824742f, 0.7969073f, 0.3402062f },
            { 0.7938144f, 0.4484536f, 0.78350526f, 0.66391754f },
            { 0.9360825f, 0.6226804f, 0.9360825f, 0.5f },
            new float[0],
            { 0.7257732f, 0.32474226f },
            { 0.65773195f, 0.31443298f, 0.5628866f, 0.31443298f },
            { 0.5422681f, 0.31443298f },
            { 0.5391753f, 0.36391753f, 0.5350516f, 0.4628866f },
            { 0.53402066f, 0.5371134f, 0.5257732f, 0.685567f },
            { 0.5515464f, 0.685567f },
            { 0.643299f, 0.685567f, 0.7030928f, 0.6783505f },
            { 0.71030927f, 0.46804124f, 0.7257732f, 0.32474226f },
            new float[0],
            { 0.47113407f, 0.31443298f },
            { 0.4371134f, 0.31443298f },
            { 0.34639177f, 0.31443298f, 0.28659794f, 0.3216495f },
            { 0.28350517f, 0.36907217f, 0.27938145f, 0.4628866f },
            { 0.27835053f, 0.5340206f, 0.27113402f, 0.67628866f },
            { 0.33711338f, 0.685567f, 0.42680413f, 0.685567f },
            { 0.4474227f, 0.685567f },
            { 0.45463917f, 0.46391755f, 0.47113407f, 0.31443298f },
            new float[0],
            { 0.21340206f, 0.33505154f },
            { 0.053608246f, 0.37525776f, 0.053608246f, 0.5f },
            { 0.053608246f, 0.61649483f, 0.1927835f, 0.6597938f },
            { 0.19896908f, 0.47010309f, 0.21340206f, 0.33505154f },
            new float[0] };

        /**
         * Rule table for TRIPLE_CONTOUR_OUTLINE. Indices the static block leaves unset keep the
         * value zero.
         */
        private static final int[] TRIPLE_CONTOUR_MORPH_RULES;
        static {
            // If TRIPLE_CONTOUR_OUTLINE gains or loses rows, this length and the indices set below
            // have to be changed to match.
            TRIPLE_CONTOUR_MORPH_RULES = new int[89];
            TRIPLE_CONTOUR_MORPH_RULES[2] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[3] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[4] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[5] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[6] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[7] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[8] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[9] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[10] = 7;
            TRIPLE_CONTOUR_MORPH_RULES[12] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[13] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[14] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[15] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[16] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[17] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[18] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[19] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[20] = 7;
            TRIPLE_CONTOUR_MORPH_RULES[22] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[23] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[24] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[25] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[26] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[27] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[28] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[29] = 3;
            TRIPLE_CONTOUR_MORPH_RULES[30] = 7;
            TRIPLE_CONTOUR_MORPH_RULES[33] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[34] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[35] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[36] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[37] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[38] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[39] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[40] = 6;
            TRIPLE_CONTOUR_MORPH_RULES[42] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[43] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[44] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[45] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[46] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[47] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[48] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[49] = 6;
            TRIPLE_CONTOUR_MORPH_RULES[51] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[52] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[53] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[54] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[55] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[56] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[57] = 1;
            TRIPLE_CONTOUR_MORPH_RULES[58] = 6;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return TRIPLE_CONTOUR_OUTLINE;
        }


        /**
         * Pairs index for index with TRIPLE_CONTOUR_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return TRIPLE_CONTOUR_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline, with its own outline and rule table.
     */
    public static class WmiCWContourIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * Outline with three runs of rows, each ended by an empty row. It is copied per glyph like
         * the others.
         */
        private static final float[][] CW_CONTOUR_OUTLINE = {
            { 0.57113403f, 0.44948453f  },
            { 0.5237114f, 0.4886598f, 0.48865983f, 0.5371134f },
            { 0.47731963f, 0.5525774f, 0.46391755f, 0.5814433f },
            { 0.44948453f, 0.61340207f, 0.44226807f, 0.6257732f },
            { 0.38144332f, 0.7257732f, 0.26391754f, 0.73814434f },
            { 0.2474227f, 0.8525773f, 0.21340206f, 0.91237116f },
            { 0.16391753f, 1.0f, 0.068041235f, 1.0f },
            { 0.04329897f, 1.0f, 0.02216495f, 0.98298967f },
            { 0.0010309274f, 0.96597934f, 0.0010309274f, 0.9412371f },
            { 0.0010309274f, 0.92371136f, 0.014948451f, 0.90979385f },
            { 0.028865978f, 0.8958763f, 0.04639175f, 0.8958763f },
            { 0.067010306f, 0.8958763f, 0.08608247f, 0.9298969f },
            { 0.10515464f, 0.96391755f, 0.12577319f, 0.96391755f },
            { 0.18350515f, 0.96391755f, 0.19072166f, 0.7340206f },
            { 0.10824742f, 0.71649486f, 0.05412371f, 0.65051544f },
            { 0.0f, 0.5845361f, 0.0f, 0.5f },
            { 0.0f, 0.40618557f, 0.063917525f, 0.33762887f },
            { 0.12783507f, 0.26907218f, 0.22164948f, 0.26185566f },
            { 0.2371134f, 0.14639172f, 0.26391754f, 0.09072163f },
            { 0.30824742f, 0.0f, 0.40000004f, 0.0f },
            { 0.47525775f, 0.0f, 0.47525775f, 0.065979354f },
            { 0.47525775f, 0.080412365f, 0.46185568f, 0.09381444f },
            { 0.44845363f, 0.10721651f, 0.4329897f, 0.10721651f },
            { 0.414433f, 0.10721651f, 0.39329898f, 0.07680413f },
            { 0.372165f, 0.04639175f, 0.35257733f, 0.04639175f },
            { 0.29175258f, 0.04639175f, 0.2876289f, 0.26597938f },
            { 0.36391753f, 0.2814433f, 0.41649488f, 0.33917525f },
            { 0.4690722f, 0.3969072f, 0.47731963f, 0.4742268f },
            { 0.52680415f, 0.4402062f, 0.57113403f, 0.4195876f },
            new float[0],
            { 0.42268044f, 0.47319588f },
            { 0.414433f, 0.4185567f, 0.3773196f, 0.3768041f },
            { 0.3402062f, 0.33505154f, 0.28659794f, 0.32061857f },
            { 0.28350517f, 0.36804125f, 0.27938145f, 0.4628866f },
            { 0.27835053f, 0.53608245f, 0.2701031f, 0.68247426f },
            { 0.32371137f, 0.6731959f, 0.36494848f, 0.635567f },
            { 0.4061856f, 0.5979382f, 0.4195876f, 0.5453608f },
            { 0.41340205f, 0.5175258f, 0.33195877f, 0.44948453f },
            { 0.33195877f, 0.4195876f },
            { 0.3835052f, 0.44329897f, 0.42268044f, 0.47319588f },
            new float[0],
            { 0.214433f, 0.31649485f },
            { 0.14536083f, 0.32577318f, 0.09948454f, 0.37783504f },
            { 0.053608246f, 0.4298969f, 0.053608246f, 0.5f },
            { 0.053608246f, 0.5628866f, 0.09226804f, 0.6128866f },
            { 0.13092783f, 0.66288656f, 0.1917526f, 0.6793815f },
            { 0.19896908f, 0.4628866f, 0.214433f, 0.31649485f },
            new float[0] };

        /**
         * Rule table for CW_CONTOUR_OUTLINE. Entries not set in the static block stay zero.
         */
        private static final int[] CW_CONTOUR_MORPH_RULES;
        static {
            // This length and the indices set below must match CW_CONTOUR_OUTLINE's rows.
            CW_CONTOUR_MORPH_RULES = new int[48];
            CW_CONTOUR_MORPH_RULES[5] = 3;
            CW_CONTOUR_MORPH_RULES[6] = 3;
            CW_CONTOUR_MORPH_RULES[7] = 3;
            CW_CONTOUR_MORPH_RULES[8] = 3;
            CW_CONTOUR_MORPH_RULES[9] = 3;
            CW_CONTOUR_MORPH_RULES[10] = 3;
            CW_CONTOUR_MORPH_RULES[11] = 3;
            CW_CONTOUR_MORPH_RULES[12] = 3;
            CW_CONTOUR_MORPH_RULES[13] = 7;
            CW_CONTOUR_MORPH_RULES[18] = 1;
            CW_CONTOUR_MORPH_RULES[19] = 1;
            CW_CONTOUR_MORPH_RULES[20] = 1;
            CW_CONTOUR_MORPH_RULES[21] = 1;
            CW_CONTOUR_MORPH_RULES[22] = 1;
            CW_CONTOUR_MORPH_RULES[23] = 1;
            CW_CONTOUR_MORPH_RULES[24] = 1;
            CW_CONTOUR_MORPH_RULES[25] = 6;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return CW_CONTOUR_OUTLINE;
        }


        /**
         * Pairs index for index with CW_CONTOUR_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return CW_CONTOUR_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline, with its own outline and rule table.
     */
    public static class WmiCCWContourIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * Outline with three runs of rows, each ended by an empty row. Some rows hold a single
         * pair.
         */
        private static final float[][] CCW_CONTOUR_OUTLINE = {
            { 0.57113403f, 0.5804123f },
            { 0.52680415f, 0.55979383f, 0.47731963f, 0.5257732f },
            { 0.46804124f, 0.6092784f, 0.40773195f, 0.6695876f },
            { 0.3474227f, 0.72989696f, 0.26391754f, 0.73814434f },
            { 0.2474227f, 0.8525773f, 0.21340206f, 0.91237116f },
            { 0.16391753f, 1.0f, 0.068041235f, 1.0f },
            { 0.04329897f, 1.0f, 0.02216495f, 0.98298967f },
            { 0.0010309274f, 0.96597934f, 0.0010309274f, 0.9412371f },
            { 0.0010309274f, 0.92371136f, 0.014948451f, 0.90979385f },
            { 0.028865978f, 0.8958763f, 0.04639175f, 0.8958763f },
            { 0.067010306f, 0.8958763f, 0.08608247f, 0.9298969f },
            { 0.10515464f, 0.96391755f, 0.12577319f, 0.96391755f },
            { 0.18350515f, 0.96391755f, 0.19072166f, 0.7340206f },
            { 0.10824742f, 0.71649486f, 0.05412371f, 0.65051544f },
            { 0.0f, 0.5845361f, 0.0f, 0.5f },
            { 0.0f, 0.40618557f, 0.063917525f, 0.33762887f },
            { 0.12783507f, 0.26907218f, 0.22164948f, 0.26185566f },
            { 0.2371134f, 0.14639172f, 0.26391754f, 0.09072163f },
            { 0.30824742f, 0.0f, 0.40000004f, 0.0f },
            { 0.47525775f, 0.0f, 0.47525775f, 0.065979354f },
            { 0.47525775f, 0.080412365f, 0.46185568f, 0.09381444f },
            { 0.44845363f, 0.10721651f, 0.4329897f, 0.10721651f },
            { 0.414433f, 0.10721651f, 0.39329898f, 0.07680413f },
            { 0.372165f, 0.04639175f, 0.35257733f, 0.04639175f },
            { 0.29175258f, 0.04639175f, 0.2876289f, 0.26597938f },
            { 0.38969076f, 0.28659794f, 0.44226807f, 0.3742268f },
            { 0.44536084f, 0.38041237f, 0.46804124f, 0.42886597f },
            { 0.4948454f, 0.48659796f, 0.57113403f, 0.5505155f },
            new float[0],
            { 0.42268044f, 0.52680415f },
            { 0.3835052f, 0.556701f, 0.33195877f, 0.5804123f },
            { 0.33195877f, 0.5505155f },
            { 0.41340205f, 0.4824742f, 0.4195876f, 0.45463917f },
            { 0.40721652f, 0.40618557f, 0.37113404f, 0.36958763f },
            { 0.33505157f, 0.3329897f, 0.28659794f, 0.32061857f },
            { 0.28350517f, 0.36804125f, 0.27938145f, 0.4628866f },
            { 0.27835053f, 0.53608245f, 0.2701031f, 0.68247426f },
            { 0.328866f, 0.672165f, 0.37113404f, 0.62886596f },
            { 0.41340205f, 0.585567f, 0.42268044f, 0.52680415f },
            new float[0],
            { 0.214433f, 0.31649485f },
            { 0.14536083f, 0.32577318f, 0.09948454f, 0.37783504f },
            { 0.053608246f, 0.4298969f, 0.053608246f, 0.5f },
            { 0.053608246f, 0.5628866f, 0.09226804f, 0.6128866f },
            { 0.13092783f, 0.66288656f, 0.1917526f, 0.6793815f },
            { 0.19896908f, 0.4628866f, 0.214433f, 0.31649485f },
            new float[0] };

        /**
         * Rule table for CCW_CONTOUR_OUTLINE, zero wherever the static block sets nothing.
         */
        private static final int[] CCW_CONTOUR_MORPH_RULES;
        static {
            // This length and the indices set below must match CCW_CONTOUR_OUTLINE's rows.
            CCW_CONTOUR_MORPH_RULES = new int[47];
            CCW_CONTOUR_MORPH_RULES[4] = 3;
            CCW_CONTOUR_MORPH_RULES[5] = 3;
            CCW_CONTOUR_MORPH_RULES[6] = 3;
            CCW_CONTOUR_MORPH_RULES[7] = 3;
            CCW_CONTOUR_MORPH_RULES[8] = 3;
            CCW_CONTOUR_MORPH_RULES[9] = 3;
            CCW_CONTOUR_MORPH_RULES[10] = 3;
            CCW_CONTOUR_MORPH_RULES[11] = 3;
            CCW_CONTOUR_MORPH_RULES[12] = 7;
            CCW_CONTOUR_MORPH_RULES[17] = 1;
            CCW_CONTOUR_MORPH_RULES[18] = 1;
            CCW_CONTOUR_MORPH_RULES[19] = 1;
            CCW_CONTOUR_MORPH_RULES[20] = 1;
            CCW_CONTOUR_MORPH_RULES[21] = 1;
            CCW_CONTOUR_MORPH_RULES[22] = 1;
            CCW_CONTOUR_MORPH_RULES[23] = 1;
            CCW_CONTOUR_MORPH_RULES[24] = 6;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return CCW_CONTOUR_OUTLINE;
        }


        /**
         * Pairs index for index with CCW_CONTOUR_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return CCW_CONTOUR_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline, with its own outline and rule table.
     */
    public static class WmiCirculationFunctionRenderer extends WmiIntegralRenderer
    {
        /**
         * Outline with two runs of rows, each ended by an empty row. Several rows hold a single
         * coordinate pair.
         */
        private static final float[][] CF_OUTLINE = {
            { 0.4742268f, 0.065979354f },
            { 0.4742268f, 0.081443295f, 0.46030927f, 0.094329864f },
            { 0.44639176f, 0.10721651f, 0.43195876f, 0.10721651f },
            { 0.41340205f, 0.10721651f, 0.39226806f, 0.07680413f },
            { 0.37113404f, 0.04639175f, 0.3515464f, 0.04639175f },
            { 0.29072165f, 0.04639175f, 0.28659794f, 0.2783505f },
            { 0.33195877f, 0.29793814f, 0.36082473f, 0.33917525f },
            { 0.37010312f, 0.31443298f, 0.38865983f, 0.26494843f },
            { 0.40721652f, 0.26494843f },
            { 0.41237116f, 0.47525775f },
            { 0.39175257f, 0.47525775f },
            { 0.3628866f, 0.3402062f, 0.28556702f, 0.30412373f },
            { 0.28247425f, 0.35670105f, 0.27835053f, 0.4628866f },
            { 0.27731958f, 0.5443299f, 0.26701033f, 0.70515466f },
            { 0.3742268f, 0.6907217f, 0.38969076f, 0.5443299f },
            { 0.41237116f, 0.5443299f },
            { 0.4082474f, 0.6185567f, 0.372165f, 0.6670103f },
            { 0.3329897f, 0.7195876f, 0.26391754f, 0.73195875f },
            { 0.24845362f, 0.8484536f, 0.214433f, 0.91030926f },
            { 0.16494846f, 1.0f, 0.067010306f, 1.0f },
            { 0.04226804f, 1.0f, 0.02113402f, 0.98298967f },
            { 0.0f, 0.96597934f, 0.0f, 0.9412371f },
            { 0.0f, 0.92371136f, 0.013917526f, 0.90979385f },
            { 0.027835052f, 0.8958763f, 0.045360826f, 0.8958763f },
            { 0.065979384f, 0.8958763f, 0.08505155f, 0.9298969f },
            { 0.10412372f, 0.96391755f, 0.12474228f, 0.96391755f },
            { 0.18247424f, 0.96391755f, 0.18969072f, 0.73195875f },
            { 0.11237113f, 0.71752584f, 0.062886596f, 0.6474227f },
            { 0.015463918f, 0.5804123f, 0.015463918f, 0.5f },
            { 0.015463918f, 0.41237113f, 0.07216495f, 0.3402062f },
            { 0.13402061f, 0.2628866f, 0.21958764f, 0.26494843f },
            { 0.23402062f, 0.14948452f, 0.2618557f, 0.09175257f },
            { 0.30618557f, 0.0f, 0.39896908f, 0.0f },
            { 0.4742268f, 0.0f, 0.4742268f, 0.065979354f },
            new float[0],
            { 0.21649484f, 0.29175258f },
            { 0.15773197f, 0.3010309f, 0.12886599f, 0.3597938f },
            { 0.10618556f, 0.4072165f, 0.10618556f, 0.4742268f },
            { 0.10618556f, 0.5350515f },
            { 0.10618556f, 0.5845361f, 0.12680413f, 0.6268041f },
            { 0.14948454f, 0.6742268f, 0.19072166f, 0.69381446f },
            { 0.19793814f, 0.4515464f, 0.21649484f, 0.29175258f },
            new float[0] };

        /**
         * Rule table for CF_OUTLINE. Unlike the contour tables it sets its first entries and its
         * last few non-empty rows, and leaves zeros between and after them.
         */
        private static final int[] CF_MORPH_RULES;
        static {
            // This length and the indices set below must match CF_OUTLINE's rows.
            CF_MORPH_RULES = new int[43];
            CF_MORPH_RULES[0] = 1;
            CF_MORPH_RULES[1] = 1;
            CF_MORPH_RULES[2] = 1;
            CF_MORPH_RULES[3] = 1;
            CF_MORPH_RULES[4] = 1;
            CF_MORPH_RULES[5] = 6;
            CF_MORPH_RULES[18] = 3;
            CF_MORPH_RULES[19] = 3;
            CF_MORPH_RULES[20] = 3;
            CF_MORPH_RULES[21] = 3;
            CF_MORPH_RULES[22] = 3;
            CF_MORPH_RULES[23] = 3;
            CF_MORPH_RULES[24] = 3;
            CF_MORPH_RULES[25] = 3;
            CF_MORPH_RULES[26] = 7;
            CF_MORPH_RULES[31] = 1;
            CF_MORPH_RULES[32] = 1;
            CF_MORPH_RULES[33] = 1;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return CF_OUTLINE;
        }


        /**
         * Pairs index for index with CF_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return CF_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline, with its own outline and rule table.
     */
    public static class WmiCWIntegrationRenderer extends WmiIntegralRenderer
    {
        /**
         * A single run of 39 rows ended by one empty row, 40 in all. The first rows are single
         * coordinate pairs.
         */
        private static final float[][] CW_OUTLINE = {
            { 0.61958766f, 0.5257732f },
            { 0.50206184f, 0.67010313f },
            { 0.47525775f, 0.67010313f },
            { 0.34948453f, 0.5257732f },
            { 0.34948453f, 0.50206184f },
            { 0.4628866f, 0.5701031f },
            { 0.45670104f, 0.50412375f, 0.41288662f, 0.4541237f },
            { 0.36907217f, 0.40412372f, 0.30412373f, 0.38969073f },
            { 0.30103093f, 0.4917526f, 0.29793814f, 0.59484535f },
            { 0.29175258f, 0.74123716f, 0.26701033f, 0.8298969f },
            { 0.23298968f, 0.9494846f, 0.16391753f, 0.98556703f },
            { 0.13608249f, 1.0f, 0.08969073f, 1.0f },
            { 0.06494846f, 1.0f, 0.043814432f, 0.98298967f },
            { 0.022680413f, 0.96597934f, 0.022680413f, 0.9412371f },
            { 0.022680413f, 0.92371136f, 0.036597937f, 0.90979385f },
            { 0.05051546f, 0.8958763f, 0.068041235f, 0.8958763f },
            { 0.08865979f, 0.8958763f, 0.1072165f, 0.9298969f },
            { 0.12577319f, 0.96391755f, 0.14742269f, 0.96391755f },
            { 0.20515464f, 0.96391755f, 0.21237116f, 0.72783506f },
            { 0.2185567f, 0.51649487f, 0.22989692f, 0.38659796f },
            { 0.15463917f, 0.3969072f, 0.10412372f, 0.45515463f },
            { 0.053608246f, 0.51340204f, 0.053608246f, 0.58969074f },
            { 0.053608246f, 0.6597938f },
            { 0.0010309274f, 0.6597938f },
            { 0.0f, 0.58969074f, 0.0f, 0.58969074f },
            { 0.0f, 0.4886598f, 0.067010306f, 0.41494846f },
            { 0.13402061f, 0.3412371f, 0.23505156f, 0.33195877f },
            { 0.2505155f, 0.1814433f, 0.27216494f, 0.12164944f },
            { 0.31649485f, 0.0f, 0.4216495f, 0.0f },
            { 0.49690723f, 0.0f, 0.49690723f, 0.065979354f },
            { 0.49690723f, 0.081443295f, 0.4835052f, 0.094329864f },
            { 0.4701031f, 0.10721651f, 0.45463917f, 0.10721651f },
            { 0.43505156f, 0.10721651f, 0.414433f, 0.07680413f },
            { 0.39381444f, 0.04639175f, 0.3742268f, 0.04639175f },
            { 0.328866f, 0.04639175f, 0.31443298f, 0.17319587f },
            { 0.3134021f, 0.18041237f, 0.30721653f, 0.33505154f },
            { 0.39278352f, 0.3515464f, 0.4515464f, 0.41701034f },
            { 0.5103093f, 0.4824742f, 0.51649487f, 0.5690721f },
            { 0.5505155f, 0.5463917f, 0.61958766f, 0.50206184f },
            new float[0] };

        /**
         * Rule table for CW_OUTLINE. It uses no 7 entry, and its run of 3s ends at index 18.
         */
        private static final int[] CW_MORPH_RULES;
        static {
            // Length 40 matches CW_OUTLINE's 40 rows.
            CW_MORPH_RULES = new int[40];
            CW_MORPH_RULES[9] = 3;
            CW_MORPH_RULES[10] = 3;
            CW_MORPH_RULES[11] = 3;
            CW_MORPH_RULES[12] = 3;
            CW_MORPH_RULES[13] = 3;
            CW_MORPH_RULES[14] = 3;
            CW_MORPH_RULES[15] = 3;
            CW_MORPH_RULES[16] = 3;
            CW_MORPH_RULES[17] = 3;
            CW_MORPH_RULES[18] = 3;
            CW_MORPH_RULES[27] = 1;
            CW_MORPH_RULES[28] = 1;
            CW_MORPH_RULES[29] = 1;
            CW_MORPH_RULES[30] = 1;
            CW_MORPH_RULES[31] = 1;
            CW_MORPH_RULES[32] = 1;
            CW_MORPH_RULES[33] = 1;
            CW_MORPH_RULES[34] = 1;
            CW_MORPH_RULES[35] = 6;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return CW_OUTLINE;
        }


        /**
         * Pairs index for index with CW_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return CW_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline, with its own outline and rule table.
     */
    public static class WmiFinitePartIntegrationRenderer extends WmiIntegralRenderer
    {
        /**
         * A single run of 28 rows ended by an empty row, 29 in all. The single-pair rows sit
         * between curved ones.
         */
        private static final float[][] FP_OUTLINE = {
            { 0.4742268f, 0.065979354f },
            { 0.4742268f, 0.081443295f, 0.46030927f, 0.094329864f },
            { 0.44639176f, 0.10721651f, 0.43195876f, 0.10721651f },
            { 0.41340205f, 0.10721651f, 0.39226806f, 0.07680413f },
            { 0.37113404f, 0.04639175f, 0.3515464f, 0.04639175f },
            { 0.30824742f, 0.04639175f, 0.29381445f, 0.1597938f },
            { 0.2886598f, 0.19587627f, 0.28556702f, 0.3072165f },
            { 0.28247425f, 0.3618557f, 0.27835053f, 0.47216496f },
            { 0.41134024f, 0.47216496f },
            { 0.41134024f, 0.5278351f },
            { 0.27731958f, 0.5278351f },
            { 0.2731959f, 0.6907217f, 0.25670102f, 0.77938145f },
            { 0.22474226f, 0.94329894f, 0.14123712f, 0.98556703f },
            { 0.11340207f, 1.0f, 0.067010306f, 1.0f },
            { 0.04226804f, 1.0f, 0.02113402f, 0.98298967f },
            { 0.0f, 0.96597934f, 0.0f, 0.9412371f },
            { 0.0f, 0.92371136f, 0.013917526f, 0.90979385f },
            { 0.027835052f, 0.8958763f, 0.045360826f, 0.8958763f },
            { 0.065979384f, 0.8958763f, 0.08505155f, 0.9298969f },
            { 0.10412372f, 0.96391755f, 0.12474228f, 0.96391755f },
            { 0.18247424f, 0.96391755f, 0.18969072f, 0.72783506f },
            { 0.1927835f, 0.60618556f, 0.19690722f, 0.5278351f },
            { 0.06494846f, 0.5278351f },
            { 0.06494846f, 0.47216496f },
            { 0.20103092f, 0.47216496f },
            { 0.20927836f, 0.34226802f, 0.22371136f, 0.23608245f },
            { 0.25567013f, 0.0f, 0.39896908f, 0.0f },
            { 0.4742268f, 0.0f, 0.4742268f, 0.065979354f },
            new float[0] };

        /**
         * Rule table for FP_OUTLINE. Single-pair rows such as indices 8 to 10 and 22 to 24 keep
         * the default zero.
         */
        private static final int[] FP_MORPH_RULES;
        static {
            // Length 29 matches FP_OUTLINE's 29 rows.
            FP_MORPH_RULES = new int[29];
            FP_MORPH_RULES[0] = 1;
            FP_MORPH_RULES[1] = 1;
            FP_MORPH_RULES[2] = 1;
            FP_MORPH_RULES[3] = 1;
            FP_MORPH_RULES[4] = 1;
            FP_MORPH_RULES[5] = 1;
            FP_MORPH_RULES[6] = 1;
            FP_MORPH_RULES[7] = 6;
            FP_MORPH_RULES[11] = 3;
            FP_MORPH_RULES[12] = 3;
            FP_MORPH_RULES[13] = 3;
            FP_MORPH_RULES[14] = 3;
            FP_MORPH_RULES[15] = 3;
            FP_MORPH_RULES[16] = 3;
            FP_MORPH_RULES[17] = 3;
            FP_MORPH_RULES[18] = 3;
            FP_MORPH_RULES[19] = 3;
            FP_MORPH_RULES[20] = 3;
            FP_MORPH_RULES[21] = 7;
            FP_MORPH_RULES[25] = 1;
            FP_MORPH_RULES[26] = 1;
            FP_MORPH_RULES[27] = 1;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return FP_OUTLINE;
        }


        /**
         * Pairs index for index with FP_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return FP_MORPH_RULES;
        }
    }


    /**
     * Same inherited pipeline, with its own outline and rule table.
     */
    public static class WmiQuaternionIntegrationRenderer extends WmiIntegralRenderer
    {
        /**
         * Three runs of rows, each ended by an empty row, 36 rows in all. Many rows are single
         * coordinate pairs.
         */
        private static final float[][] Q_OUTLINE = {
            { 0.47835055f, 0.73917526f },
            { 0.26391754f, 0.73917526f },
            { 0.2474227f, 0.85360825f, 0.21340209f, 0.9134021f },
            { 0.16391753f, 1.0f, 0.068041235f, 1.0f },
            { 0.04329897f, 1.0f, 0.02216495f, 0.98298967f },
            { 0.00103093f, 0.96597934f, 0.00103093f, 0.9412371f },
            { 0.00103093f, 0.92371136f, 0.014948457f, 0.90979385f },
            { 0.028865982f, 0.8958763f, 0.046391755f, 0.8958763f },
            { 0.06701031f, 0.8958763f, 0.08608249f, 0.9298969f },
            { 0.10515464f, 0.96391755f, 0.12577319f, 0.96391755f },
            { 0.18350518f, 0.96391755f, 0.19072166f, 0.73917526f },
            { 0.0f, 0.73917526f },
            { 0.0f, 0.26082474f },
            { 0.22164951f, 0.26082474f },
            { 0.2360825f, 0.14536078f, 0.26391754f, 0.08969069f },
            { 0.30824745f, 0.0f, 0.40000004f, 0.0f },
            { 0.47525775f, 0.0f, 0.47525775f, 0.065979354f },
            { 0.47525775f, 0.081443295f, 0.46134022f, 0.094329864f },
            { 0.4474227f, 0.10721651f, 0.4329897f, 0.10721651f },
            { 0.414433f, 0.10721651f, 0.39329898f, 0.07680413f },
            { 0.372165f, 0.04639175f, 0.35257733f, 0.04639175f },
            { 0.2917526f, 0.04639175f, 0.2876289f, 0.26082474f },
            { 0.47835055f, 0.26082474f },
            new float[0],
            { 0.4247423f, 0.685567f },
            { 0.4247423f, 0.31443298f },
            { 0.28659797f, 0.31443298f },
            { 0.28350517f, 0.36391753f, 0.27938145f, 0.4628866f },
            { 0.27835053f, 0.5371134f, 0.2701031f, 0.685567f },
            new float[0],
            { 0.21546394f, 0.31443298f },
            { 0.05360825f, 0.31443298f },
            { 0.05360825f, 0.685567f },
            { 0.1917526f, 0.685567f },
            { 0.19896908f, 0.46391755f, 0.21546394f, 0.31443298f },
            new float[0] };

        /**
         * Rule table for Q_OUTLINE. Only indices 2 to 10 and 14 to 21 are set.
         */
        private static final int[] Q_MORPH_RULES;
        static {
            // Length 36 matches Q_OUTLINE's 36 rows.
            Q_MORPH_RULES = new int[36];
            Q_MORPH_RULES[2] = 3;
            Q_MORPH_RULES[3] = 3;
            Q_MORPH_RULES[4] = 3;
            Q_MORPH_RULES[5] = 3;
            Q_MORPH_RULES[6] = 3;
            Q_MORPH_RULES[7] = 3;
            Q_MORPH_RULES[8] = 3;
            Q_MORPH_RULES[9] = 3;
            Q_MORPH_RULES[10] = 7;
            Q_MORPH_RULES[14] = 1;
            Q_MORPH_RULES[15] = 1;
            Q_MORPH_RULES[16] = 1;
            Q_MORPH_RULES[17] = 1;
            Q_MORPH_RULES[18] = 1;
            Q_MORPH_RULES[19] = 1;
            Q_MORPH_RULES[20] = 1;
            Q_MORPH_RULES[21] = 6;
        }


        /**
         * Shared static data, copied by createGlyph before it is changed.
         */
        protected float[][] getGlyphOutline()
        {
            return Q_OUTLINE;
        }


        /**
         * Pairs index for index with Q_OUTLINE.
         */
        protected int[] getStretchRules()
        {
            return Q_MORPH_RULES;
        }
    }


    /**
     * Reuses the base OUTLINE and MORPH_RULES unchanged. It differs only in how many shifted
     * copies createGlyph puts side by side.
     */
    public static class WmiDoubleIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * Read by createGlyph. A value of 2 makes it emit the stretched outline twice, the second
         * copy shifted right by one glyph width.
         */
        public int glyphCopies()
        {
            return 2;
        }
    }


    /**
     * Reuses the base outline and rules, and draws them three times.
     */
    public static class WmiTripleIntegralRenderer extends WmiIntegralRenderer
    {
        /**
         * With 3, the copies sit at offsets of 0, w and 2w, where w is the stretched single
         * glyph's bounds width.
         */
        public int glyphCopies()
        {
            return 3;
        }
    }


    /**
     * Default of 1 makes createGlyph return the single stretched glyph without building a combined
     * outline.
     */
    public int glyphCopies()
    {
        return 1;
    }


    /**
     * Sets the view's height, width and baseline provider. The work is skipped when the height
     * argument is non-zero and the newly computed stretch height equals the height the view
     * already holds.
     */
    public void layoutView(WmiMathOperatorView view, int height) throws WmiNoReadAccessException
    {
        // A zero height argument forces layout, even when the computed height happens to match the
        // view's current height.
        boolean doLayout = height == 0;
        // Stays -1 when the view has no font, since computeIntegralHeight is only called with a
        // font. That -1 is then used for the height and the cache key.
        int stretchHeight = -1;
        Font f = view.getFont();
        if (f != null)
        {
            // Always returns a value clamped to the MIN_SCALE..MAX_SCALE range for this font, even
            // when no enclosing row is found.
            stretchHeight = computeIntegralHeight(f, view);
            // The view's stored height is the result of an earlier layout, so equality here means
            // the glyph, width and provider already fit.
            if (stretchHeight != view.getHeight()) // height is caching a previous result
            {
                doLayout = true;
            }
        }

        if (doLayout)
        {
            // The glyph is looked up and built with the font from the inherited getFont, which may
            // differ from the view's own font read above.
            Font renderFont = getFont(view);
            // The stretched height is used unless stretchy operators are turned off and a font
            // exists. A missing font also takes this branch, which stores -1.
            if (!WmiMathOperatorModel.disableStretchyOps || f == null)
            {
                view.setHeight(stretchHeight);
            }
            else
            {
                // Example: with a 14.6-point font and stretching turned off, the height becomes
                // round(29.2) = 29. The glyph below is still fetched at stretchHeight.
                view.setHeight(Math.round(f.getSize2D()*MIN_SCALE));
            }

            // Holds the cache's monitor across the lookup and the insert, so the check-then-store
            // pair is atomic against other code that locks the same cache.
            synchronized(cache)
            {
                // Keyed on font and stretch height together. Rows of different heights get
                // separate glyphs, and repeated layouts at one height reuse the same one.
                RenderedGlyph glyph = cache.getGlyph(renderFont, stretchHeight);
                if (glyph == null)
                {
                    // Built only on a cache miss. Later layouts at the same font and height skip
                    // the outline copy and the stretching.
                    glyph = createGlyph(renderFont, stretchHeight);
                    cache.setGlyph(renderFont, stretchHeight, glyph);
                }

                if (glyph != null)
                {
                    // The width comes from the glyph's bounds, which for double and triple
                    // integrals cover every copy, rounded to the nearest integer.
                    Rectangle2D.Float bounds = glyph.getBounds();
                    view.setWidth((int) Math.round(bounds.getWidth()));
                }
            }
            // Set on every layout pass, so the baseline is worked out from the height stored
            // above.
            view.setBaselineProvider(INTEGRAL_BASELINE_SOURCE);
        }
    }


    /**
     * Sends the font size, target height and the subclass's rules to the inherited stretchScale.
     * createGlyph builds the glyph from the same array after this call, so any stretching must be
     * applied to data itself.
     */
    protected void morphGlyph(float[][] data, Font f, int size)
        {

            float fontSize = f.getSize2D();
            // getStretchRules is resolved per subclass, so each outline is stretched with its own
            // table.
            stretchScale(data, fontSize, size, getStretchRules());
        }


    /**
     * Builds one glyph outline scaled for the given font and height. It never returns null, since
     * both paths end in a new RenderedGlyph.
     */
    public RenderedGlyph createGlyph(Font font, int size)
    {
        float[][] source = getGlyphOutline();
        // Deep copy, row by row. Both the stretching and the x-offset loop below write into the
        // arrays, and changing the static outlines would corrupt every later glyph of that kind.
        float[][] clone = new float[source.length][];
        for (int i = 0; i < source.length; i++)
        {
            float[] segment = source[i];
            clone[i] = new float[segment.length];
            System.arraycopy(segment, 0, clone[i], 0, segment.length);
        }

        // Stretches the copy before any repetition, so every side-by-side copy has the same
        // stretched shape.
        morphGlyph(clone, font, size);
        // Built even when copies exceed one, because its bounds width supplies the horizontal step
        // between copies.
        RenderedGlyph glyph = new RenderedGlyph(clone);

        // One copy skips the whole block below and returns the stretched glyph directly.
        int copies = glyphCopies();
        if (copies != 1)
        {
            // Example: if the stretched glyph is 9.5 wide, a triple integral places its copies at
            // x offsets 0, 9.5 and 19.
            Rectangle2D.Float bounds = glyph.getBounds();
            float advance = (float) bounds.getWidth();

            // Sized for every row of every copy. source.length in the loop below equals
            // clone.length, so n ends exactly at the array's end.
            float[][] outline = new float[copies*(clone.length)][];
            int n = 0;
            for (int i = 0; i < copies; i++)
            {
                // Each row is copied out first and then its x values in clone are shifted. The
                // next pass of the outer loop therefore copies rows already moved one more advance
                // to the right.
                for (int j = 0; j < source.length; j++, n++)
                {
                    float[] segment = clone[j];
                    outline[n] = new float[segment.length];
                    System.arraycopy(segment, 0, outline[n], 0, segment.length);

                    // Bit of a mix of efficiency, but the number of floats is
                    // small.  Just make another pass and offset the 'x' values
                    for (int k = 0; k < segment.length; k += 2)
                    {
                        // Only even indices are changed, so y values stay the same. Zero-length
                        // separator rows pass through untouched.
                        segment[k] += advance;
                    }
                }
            }

            // Replaces the single glyph, so the returned bounds and the width set in layoutView
            // cover every copy.
            glyph = new RenderedGlyph(outline);
        }

        return glyph;
    }


    /**
     * Finds the target height for a stretched operator: the height of the enclosing math row's
     * content, clamped by font size. When no row is found, size stays 0 and is raised to the
     * minimum.
     */
    private int computeIntegralHeight(Font f, WmiMathOperatorView view)
        throws WmiNoReadAccessException
    {
        int size = 0;
        // find the parent MathRow
        WmiModel model = view.getModel();
        // Starts at the operator's own view. The loop climbs one parent per step until it reaches
        // a view whose model is tagged MATH_ROW, or runs out of parents.
        WmiView reference = view;
        // The operator's own model is tested first, so an operator view that is itself a row would
        // measure itself.
        while (model != null && model.getTag() != WmiModelTag.MATH_ROW)
        {
            reference = reference != null ? reference.getParentView() : null;
            model = reference != null ? reference.getModel() : null;
        }

        // Null here means the climb ran out of parents, and the size falls back to the clamp
        // minimum.
        if (model != null)
        {
            size = computeViewHeight(reference, view);
        }

        // Rounded once so that both bounds are whole multiples. A 12.4-point font gives padding
        // 12, a range of 24..96, and row heights of 10, 30 and 120 become 24, 30 and 96.
        int padding = Math.round(f.getSize2D());
        int minSize = MIN_SCALE*padding;
        int maxSize = MAX_SCALE*padding;
        // Clamping keeps the glyph from shrinking below twice the font size or growing past eight
        // times it, whatever the row measures.
        if (size < minSize)
        {
            size = minSize;
        }
        else if (size > maxSize)
        {
            size = maxSize;
        }

        return size;
    }


    /**
     * Recursive measure of a view for the stretch height. It returns 0 for the branch leading to
     * the target operator, so the operator's own earlier height cannot feed back into its next
     * size.
     */
    private int computeViewHeight(WmiView view, WmiMathOperatorView target)
        throws WmiNoReadAccessException
    {
        // Can't simply compute the height of all content within the view,
        // since the view may contain descendant views that contain
        // integrals.  Views whose leading descendant is an integral are
        // excluded from the max height search, as is the view holding the
        // target integral itself.  Inline views are searched child by child;
        // for other composite views the first child is followed down to
        // find the target.
        int height = 0;
        // Inline views are not measured whole. They are split into children so that integrals
        // among them can be skipped.
        if (view instanceof WmiInlineView)
        {
            height = computeRowHeight((WmiInlineView) view, target);
        }
        else if (!containsTargetIntegral(view, target))
        {
            // Relies on every non-inline view reaching this point being a WmiPositionedView. Any
            // other view type would cause a ClassCastException.
            height = ((WmiPositionedView) view).getHeight();
        }

        return height;
    }


    /**
     * Gives the tallest height among the row's children that don't lead with an operator drawn by
     * this renderer. A non-composite inline view, or one with no children, gives 0.
     */
    private int computeRowHeight(WmiInlineView view, WmiMathOperatorView target)
        throws WmiNoReadAccessException
    {
        int height = 0;
        if (view instanceof WmiCompositeView)
        {
            WmiCompositeView comp = (WmiCompositeView) view;
            int size = comp.getChildCount();
            for (int i = 0; i < size; i++)
            {
                WmiView child = comp.getChild(i);
                // Leaves out siblings that begin with the same kind of integral, so two integrals
                // in one row don't size themselves from each other's stretched heights.
                if (!containsIntegral(child))
                {
                    // Recurses through computeViewHeight, so nested inline rows are searched child
                    // by child in the same way.
                    int childScale = computeViewHeight(child, target);
                    if (childScale > height)
                    {
                        height = childScale;
                    }
                }
            }
        }

        return height;
    }


    /**
     * Follows only the first child at each level down to a leaf. The test is about the leading
     * operator, not any operator anywhere inside the view.
     */
    private boolean containsIntegral(WmiView view)
        throws WmiNoReadAccessException
    {
        boolean found = false;
        // Stops at the first non-composite view, or at a composite view with no children, which is
        // then tested itself.
        while (view instanceof WmiCompositeView)
        {
            WmiCompositeView comp = (WmiCompositeView) view;
            if (comp.getChildCount() > 0)
            {
                view = comp.getChild(0);
            }
            else
            {
                break;
            }
        }

        // Only an operator leaf can match. Leaves of any other kind give false.
        if (view instanceof WmiMathOperatorView)
        {
            String text = ((WmiMathOperatorView) view).getText();
            WmiOperatorRenderer renderer = WmiMathOperatorView.getRenderer(text);
            // Identity comparison, so only an operator whose text maps to this very renderer
            // instance counts, not other renderer types or other instances.
            if (renderer == this)
            {
                found = true;
            }
        }

        return found;
    }


    /**
     * Same first-child descent as containsIntegral. It matches the exact target view rather than
     * any operator using this renderer.
     */
    private boolean containsTargetIntegral(WmiView view, WmiMathOperatorView target)
    {
        boolean found = false;
        while (view instanceof WmiCompositeView)
        {
            WmiCompositeView comp = (WmiCompositeView) view;
            if (comp.getChildCount() > 0)
            {
                view = comp.getChild(0);
            }
            else
            {
                break;
            }
        }

        // Reference equality with the target view, so a different operator of the same kind
        // elsewhere is not matched.
        if (view == target)
        {
            found = true;
        }

        return found;
    }


    /**
     * Returns true for any view, so every operator using this renderer takes the pre-kern
     * adjustment.
     */
    public boolean forcePreKernAdjustment(WmiMathOperatorView view)
    {
        return true;
    }


    // Always vertically stretchy
    public boolean applyRenderer(WmiMathOperatorView view, int height)
    {
        return true;
    }


    /**
     * Used as the one shared INTEGRAL_BASELINE_SOURCE. It keeps no per-view state, so one instance
     * serves every view.
     */
    private static class WmiIntegralBaselineProvider implements WmiBaselineProvider
    {
        /**
         * Places the baseline at half the stretched height before the ascent term is added.
         */
        private static final int STRETCH_BASELINE_DIVISOR = 2;
        /**
         * Adds a third of the font's maximum ascent. For a height of 48 and an ascent of 15, the
         * baseline is 24 + 5 = 29.
         */
        private static final int ASCENT_BASELINE_ADJUST_DIVISOR = 3;

        public int calculateBaseline(WmiMathOperatorView view)
        {
            // Integer division. An odd height of 49 gives 24, and this is the whole result if the
            // font lookup below throws.
            int intBaseline = view.getHeight()/STRETCH_BASELINE_DIVISOR;

            try
            {
                // Assumes the operator's model is a WmiTextModel whose read attributes are a
                // WmiFontAttributeSet. Any other type throws ClassCastException, which the catch
                // below does not handle.
                WmiTextModel model = (WmiTextModel) view.getModel();
                WmiFontAttributeSet set = (WmiFontAttributeSet) model.getAttributesForRead();
                // The print flag is passed both to the font lookup and to the metrics query, so
                // printing and screen views can get different ascent values.
                boolean forPrint = view.getDocumentView().isPrintView();
                Font font = WmiFontResolver.getFont(set, view.getZoomFactor(), forPrint);
                WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(font);
                int ascent = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT, forPrint);
                // Integer division again, so ascents of 0 to 2 add nothing.
                intBaseline += ascent/ASCENT_BASELINE_ADJUST_DIVISOR;
            }
            catch (WmiNoReadAccessException nrae)
            {
                // Only the read-access failure is logged. The method then returns the half-height
                // baseline without the ascent term.
                WmiErrorLog.log(nrae);
            }

            // The baseline is recomputed from the view's current height on each call.
            return intBaseline;
        }
    }
}
