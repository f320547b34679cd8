package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.awt.Font;

/**
 * An abstract class for handling the rendering of square brackets, floors,
 * ceilings and vertical bars.
 */
public abstract class WmiSquareBracketRenderer extends WmiGlyphRenderer {

	/**
	 * Left square bracket outline
	 */
	private static final float[][] LEFT_SQUARE_OUTLINE = {
		{0.20000002F, 1.0F},
		{0.0F, 1.0F},
		{0.0F, 0.0F},
		{0.20000002F, 0.0F},
		{0.20000002F, 0.03608248F},
		{0.061855674F, 0.03608248F},
		{0.061855674F, 0.96391755F},
		{0.20000002F, 0.96391755F},
		{}
	};

	/**
	 * Left Square Morph rules
	 */
	private static final int[] LEFT_SQUARE_MORPH_RULES = 
	{
		3, 3,
		1, 1, 1, 1,
		3, 3,
		0 
	};
	
	/**
	 * Double Left Square Bracket Outline
	 */
	private static final float[][] DOUBLE_LEFT_OUTLINE = {
		{0.35876292F, 1.0F},
		{0.0F, 1.0F},
		{0.0F, 0.0F},
		{0.35876292F, 0.0F},
		{0.35876292F, 0.03608248F},
		{0.22061855F, 0.03608248F},
		{0.22061855F, 0.96391755F},
		{0.35876292F, 0.96391755F},
		{},
		{0.1670103F, 0.96391755F},
		{0.1670103F, 0.03608248F},
		{0.053608246F, 0.03608248F},
		{0.053608246F, 0.96391755F},
		{},	
	};

	/**
	 * Double Left Square bracket morph rules
	 */
	private static final int[] DOUBLE_LEFT_MORPH_RULES = 
	{
		3, 3,
		1, 1, 1, 1,
		3, 3,
		0,
		3,
		1, 1,
		3,
		0 
	};

		
	/**
	 * Left Floor Outline.
	 */
	private static final float[][] LEFT_FLOOR_OUTLINE = {
		{0.20000002F, 1.0F},
		{0.0F, 1.0F},
		{0.0F, 0.0F},
		{0.061855674F, 0.0F},
		{0.061855674F, 0.96391755F},
		{0.20000002F, 0.96391755F},
		{},	
	};

	/**
	 * Left Floor bracket morph rules
	 */
	private static final int[] LEFT_FLOOR_MORPH_RULES = 
	{
		3, 3,
		1, 1,
		3, 3,
		0 
	};

	/**
	 * Left Ceiling bracket outline
	 */
	private static final float[][] LEFT_CEILING_OUTLINE = {
		{0.20000002F, 0.03608248F},
		{0.061855674F, 0.03608248F},
		{0.061855674F, 1.0F},
		{0.0F, 1.0F}, 
		{0.0F, 0.0F},
		{0.20000002F, 0.0F},
		{}
	};

	/**
	 * Left Ceiling bracket morph rules
	 */
	private static final int[] LEFT_CEILING_MORPH_RULES = 
	{
		1, 1,
		3, 3,
		1, 1,
		0 
	};

	/**
	 * Single Vertical Bar Outline
	 */ 
	private static final float[][] SINGLE_VERTICAL_BAR_OUTLINE = {
		{0.053608254F, 1.0F},
		{0.0F, 1.0F},
		{0.0F, 0.0F},
		{0.053608254F, 0.0F},
		{},
	};

	/**
	 * Single vertical bar morph rules
	 */
	private static final int[] SINGLE_VERTICAL_BAR_MORPH_RULES = 
	{
		3, 3,
		1, 1,
		0 
	};

	/**
	 * Double Vertical Bar Outline
	 */
	private static final float[][] DOUBLE_VERTICAL_BAR_OUTLINE = {
		// Right Bar
		{0.26131690F, 0.99794230F},
		{0.20781894F, 0.99794230F},
		{0.20781894F, 0.00000000F},
		{0.26131690F, 0.00000000F},
		{},
		// Left Bar
		{0.05349794F, 1.00000000F},
		{0.00000000F, 1.00000000F},
		{0.00000000F, 0.00000000F},
		{0.05349794F, 0.00000000F},
		{},
	};

	/**
	 * Double  vertical bar morph rules
	 */
	private static final int[] DOUBLE_VERTICAL_BAR_MORPH_RULES = 
	{
		// First Bar
		3, 3,
		1, 1, 
		// Second Bar
		0,
		3, 3,
		1, 1, 
		0 
	};

	/**
	 * Outline for 3 (100%'s) bars
	 */
	private static final float[][] TRIPLE_VERTICAL_BAR_OUTLINE = {
		// Right Bar
		{0.46804124F, 1.00000000F},
		{0.41443303F, 1.00000000F},
		{0.41443303F, 0.00000000F},
		{0.46804124F, 0.00000000F},
		{},
		// Middle Bar
		{0.26082474F, 1.00000000F},
		{0.20721652F, 1.00000000F},
		{0.20721652F, 0.00000000F},
		{0.26082474F, 0.00000000F},
		{},
		// Left Bar
		{0.053608246F, 1.00000000F},
		{0.00000000F, 1.00000000F},
		{0.00000000F, 0.00000000F},
		{0.053608246F, 0.00000000F},
		{},
	};

	
	/**
	 * Triple  vertical bar morph rules
	 */
	private static final int[] TRIPLE_VERTICAL_BAR_MORPH_RULES = 
	{
		// First Bar
		3, 3,
		1, 1, 
		// Second Bar
		0,
		3, 3,
		1, 1,
		// Third Bar 
		0,
		3, 3,
		1, 1, 
		0 
	};

	/**
	 * Shift factor for the Double left or right square bracket.
	 */
	private static final float DOUBLE_BRACKET_SHIFT_FACTOR = .2F; 

	/**
	 * Indicates that this is a right bracket
	 * @return true if this is a right bracket, false if it is left bracket
	 */
	protected boolean isRightBracket() {
		// Left-hand default; right-hand subclasses override this to reuse a left outline and
		// rotate it.
		return false;
	}

	/**
	 * This is a bracket, so true is returned
	 * @return true to indicate this is a bracket
	 */
	protected boolean isBracket() {
		return true;
	}

	/**
	 * Stretching runs on the left-hand outline the rule tables are written for; only afterwards is
	 * a right bracket turned round.
	 */
	protected void morphGlyph(float[][] glyph, Font f, int width) {
		float fontSize = f.getSize2D();
		// The rule array must have one entry per outline row, with a 0 at each empty row that ends
		// a contour. In the tables here, points with y near 1 carry 3 and points with y near 0
		// carry 1.
		stretchScale(glyph, fontSize, width, getStretchRules());
		if (isRightBracket()) {
			// Right brackets are just the left brackets rotated 180 degrees
			rotate180(glyph);
		}
	}

	/**
	 * A right bracket forces the adjustment before itself and a left bracket after itself; the
	 * vertical bar renderers force both.
	 */
	public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
		return isRightBracket();
	}

	public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
		return !isRightBracket(); 
	}

	/**
	 * Each subclass pairs an outline with the rule table written for it; changing one without the
	 * other breaks the row-by-row match.
	 */
	public static class WmiLeftSquareBracketRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return LEFT_SQUARE_OUTLINE;
		}

		protected int[] getStretchRules() {
			return LEFT_SQUARE_MORPH_RULES;
		}
	}

	public static class WmiRightSquareBracketRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			// For scaling, we use the left bracket
			return LEFT_SQUARE_OUTLINE;
		}

		protected int[] getStretchRules() {
			return LEFT_SQUARE_MORPH_RULES;
		}

		protected boolean isRightBracket() {
			return true;
		}
	}

	public static class WmiDoubleLeftBracketRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return DOUBLE_LEFT_OUTLINE;
		}

		protected int[] getStretchRules() {
			return DOUBLE_LEFT_MORPH_RULES;
		}

		/**
		 * Only the double brackets return DOUBLE_BRACKET_SHIFT_FACTOR (0.2); the other renderers
		 * here keep the inherited value.
		 */
		protected float getBracketShiftFactor() {
			return DOUBLE_BRACKET_SHIFT_FACTOR;
		}

	}

	public static class WmiDoubleRightBracketRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			// For scaling, we use the left bracket
			return DOUBLE_LEFT_OUTLINE;
		}

		protected int[] getStretchRules() {
			return DOUBLE_LEFT_MORPH_RULES;
		}

		protected boolean isRightBracket() {
			return true;
		}

		protected float getBracketShiftFactor() {
			return DOUBLE_BRACKET_SHIFT_FACTOR;
		}
	}

	public static class WmiLeftCeilingRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return LEFT_CEILING_OUTLINE;
		}

		protected int[] getStretchRules() {
			return LEFT_CEILING_MORPH_RULES;
		}
	}

	public static class WmiRightCeilingRenderer extends WmiSquareBracketRenderer {

		/**
		 * A left floor turned through 180 degrees is a right ceiling, so the floor tables are used
		 * here.
		 */
		protected float[][] getGlyphOutline() {
			// For scaling, we use the left bracket
			return LEFT_FLOOR_OUTLINE;
		}

		protected int[] getStretchRules() {
			return LEFT_FLOOR_MORPH_RULES;
		}

		protected boolean isRightBracket() {
			return true;
		}
	}

	public static class WmiLeftFloorRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return LEFT_FLOOR_OUTLINE;
		}

		protected int[] getStretchRules() {
			return LEFT_FLOOR_MORPH_RULES;
		}
	}

	public static class WmiRightFloorRenderer extends WmiSquareBracketRenderer {

		/**
		 * A left ceiling turned through 180 degrees is a right floor, so the ceiling tables are
		 * used here.
		 */
		protected float[][] getGlyphOutline() {
			// For scaling, we use the left bracket
			return LEFT_CEILING_OUTLINE;
		}

		protected int[] getStretchRules() {
			return LEFT_CEILING_MORPH_RULES;
		}

		protected boolean isRightBracket() {
			return true;
		}
	}

	public static class WmiSingleVerticalBarRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return SINGLE_VERTICAL_BAR_OUTLINE;
		}

		protected int[] getStretchRules() {
			return SINGLE_VERTICAL_BAR_MORPH_RULES;
		}

		/**
		 * A bar looks the same from either side, so it forces the adjustment on both sides rather
		 * than choosing by isRightBracket.
		 */
		public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
			return true;
		}

		public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
			return true; 
		}

	}

	public static class WmiDoubleVerticalBarRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return DOUBLE_VERTICAL_BAR_OUTLINE;
		}

		protected int[] getStretchRules() {
			return DOUBLE_VERTICAL_BAR_MORPH_RULES;
		}

		public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
			return true;
		}

		public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
			return true; 
		}

	}

	public static class WmiTripleVerticalBarRenderer extends WmiSquareBracketRenderer {

		protected float[][] getGlyphOutline() {
			return TRIPLE_VERTICAL_BAR_OUTLINE;
		}

		protected int[] getStretchRules() {
			return TRIPLE_VERTICAL_BAR_MORPH_RULES;
		}

		public boolean forcePreKernAdjustment(WmiMathOperatorView view) {
			return true;
		}

		public boolean forcePostKernAdjustment(WmiMathOperatorView view) {
			return true; 
		}

	}
}
