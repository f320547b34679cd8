package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;

import java.awt.Font;
import java.awt.Graphics;

/**
 * WmiScalableOperators are defined by 3-characters, where each subsequent character draws
 * the same bracket at a larger height.
 * <p>
 * As with WmiBracketRenderer, this class provides implementations of a number of 
 * standard sizable symbols, but can easily be extended to provide custom symbols.
 * Simply provide the 3 characters that should be used to paint the various size
 * symbols.
 */
public class WmiScalableOperatorRenderer extends WmiBracketRenderer
{
	/**
	 * Constructs a Scalable Operator, using the supplied 3 characters
	 * @param data 3 characters used to draw the glyph at various sizes.
	 */
	public WmiScalableOperatorRenderer(char[] data)
	{
		// data must hold three characters ordered single, double and triple height;
		// ScalableRenderedBracket picks one of them by the requested size.
		super(data);
	}

	/**
	 * Creates a RenderedBracket using the supplied font and height
	 * @param f The font to create the RenderedBracket with.  This font will be 
	 * derived from the appropriate type used to draw the bracket symbols
	 * @param size The estimated size to use for the symbol.  This value is used
	 * to pick the most appropriate character to use.
	 */
	protected RenderedBracket createBracket(Font f, int size)
	{
		// Each call builds a new bracket and stores it in the cache under this font and size.
		RenderedBracket bracket = new ScalableRenderedBracket(data, f, size);
		cache.setBracket(f, size, bracket);
		return bracket;
	}

	/**
	 * Class to handle Left White Square Brackets
	 */
	public static class LeftWhiteSquareBracket extends WmiScalableOperatorRenderer
	{
		// data is represented as three unicode characters.  Each character is used to 
		// draw at a different size.
		private static final char[] CHARS = {0x45, 0x2b, 0x38};

		/**
		 * Default constructor 
		 */
		public LeftWhiteSquareBracket()
		{
			super(CHARS);
		}
	}

	/**
	 * Class to handle Right White Square Brackets
	 */
	public static class RightWhiteSquareBracket extends WmiScalableOperatorRenderer
	{
		// data is represented as three unicode characters.  Each character is used to 
		// draw at a different size.
		private static final char[] CHARS = {0x46, 0x2c, 0x39};

		/**
		 * Default constructor 
		 */
		public RightWhiteSquareBracket()
		{
			super(CHARS);
		}
	}

	/**
	 * Class to handle Left Angle Brackets
	 */
	public static class LeftAngleBracket extends WmiScalableOperatorRenderer
	{
		// data is represented as three unicode characters.  Each character is used to 
		// draw at a different size.
		private static final char[] CHARS = {0x43, 0x29, 0x36};

		/**
		 * Default constructor 
		 */
		public LeftAngleBracket()
		{
			super(CHARS);
		}
	}

	/**
	 * Class to handle Right Angle Brackets
	 */
	public static class RightAngleBracket extends WmiScalableOperatorRenderer
	{
		// data is represented as three unicode characters.  Each character is used to 
		// draw at a different size.
		private static final char[] CHARS = {0x44, 0x2a, 0x37};

		/**
		 * Default constructor 
		 */
		public RightAngleBracket()
		{
			super(CHARS);
		}
	}

	/**
	 * Class to handle Left Double Angle Brackets
	 */
	public static class LeftDoubleAngleBracket extends WmiScalableOperatorRenderer
	{
		// data is represented as three unicode characters.  Each character is used to 
		// draw at a different size.
		private static final char[] CHARS = {0x49, 0x49, 0x49};

		/**
		 * Default constructor 
		 */
		public LeftDoubleAngleBracket()
		{
			// All three entries are the same character, so only the font scaling in
			// ScalableRenderedBracket makes the larger sizes bigger.
			super(CHARS);
		}
	}

	/**
	 * Class to handle Right Double Angle Brackets
	 */
	public static class RightDoubleAngleBracket extends WmiScalableOperatorRenderer
	{
		// data is represented as three unicode characters.  Each character is used to 
		// draw at a different size.
		private static final char[] CHARS = {0x4a, 0x4a, 0x4a};

		/**
		 * Default constructor 
		 */
		public RightDoubleAngleBracket()
		{
			super(CHARS);
		}
	}

	/**
	 * Concrete instance of a rendered bracket.  Rather than drawing characters
	 * by hand, this class calculates and caches the glyph size and displays the
	 * correct symbol at the given location.
	 */
	protected static class ScalableRenderedBracket implements RenderedBracket
	{
		private static final int SINGLE_HEIGHT_CHAR_INDEX = 0;
		private static final int DOUBLE_HEIGHT_CHAR_INDEX = 1;
		private static final int TRIPLE_HEIGHT_CHAR_INDEX = 2;
		
		private static final float DOUBLE_HEIGHT_SCALE_FACTOR = 2F;
		private static final float TRIPLE_HEIGHT_SCALE_FACTOR = 3F;		

		/**
		 * The double glyph needs a size strictly above twice the single glyph height and the
		 * triple one above 3.1 times, so a size of exactly three heights still uses the double
		 * glyph.
		 */
		private static final float DOUBLE_HEIGHT_SCALE_THRESHOLD = DOUBLE_HEIGHT_SCALE_FACTOR;
		private static final float TRIPLE_HEIGHT_SCALE_THRESHOLD =  TRIPLE_HEIGHT_SCALE_FACTOR + 0.1F;		
		
		/**
		 * The font used to render the bracket
		 */
		private Font font;

		/**
		 * The Character used to render the bracket
		 */
		private char ch;
		
		/**
		 * A string representation of the character used to render the bracket
		 */
		private String value;

		/**
		 * The vertical offset to the baseline of the bracket, used to
		 * center the bracket within the required height
		 */
		private int yOffset;

		/**
		 * Actual width of the bracket.
		 */
		private int width;

		/**
		 * Constructs a ScalableRenderedBracket, using the supplied 3 characters
		 * @param data 3 characters used to draw the glyph at various sizes.
		 * @param viewFont The font to create the RenderedBracket with.  This font will be 
		 * derived from the appropriate type used to draw the bracket symbols
		 * @param size The estimated size to use for the symbol.  This value is used
		 * to pick the most appropriate character to use.
		 */
		public ScalableRenderedBracket(char[] data, Font viewFont, int size)
		{
			// The glyph is measured twice: first the single character at the view font size to
			// choose a size, then the chosen character at its scaled size to get its real extent.
			Font baseFont = WmiBracketRenderer.getOversizedBracketFont();
			float fontsize = viewFont.getSize2D();
			this.font = baseFont.deriveFont(Font.PLAIN, fontsize);
			WmiFontMetrics measure = WmiFontResolver.getFontMetrics(this.font);
			// The thresholds are always measured against the single-height character, whatever is
			// picked below.
			this.ch = data[SINGLE_HEIGHT_CHAR_INDEX];
			// property 4 is the character ascent, 5 the character descent
			int ascent = measure.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT, this.ch, false);
			int descent = measure.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT, this.ch, false);
			int larger = ascent + descent;
			// Example: ascent 8 plus descent 2 gives 10; a size of 20 keeps the single glyph, 25
			// picks the double glyph at twice the font size and 35 the triple glyph at three
			// times.
			if (size > larger * TRIPLE_HEIGHT_SCALE_THRESHOLD) {
				// If size is greater than the triple threshold, then we use the triple character/scaling
				this.ch = data[TRIPLE_HEIGHT_CHAR_INDEX];
				fontsize = fontsize * TRIPLE_HEIGHT_SCALE_FACTOR;
			} else if (size > larger * DOUBLE_HEIGHT_SCALE_THRESHOLD) {
				// If size is greater than the double threshold, then we use the double character/scaling
				this.ch = data[DOUBLE_HEIGHT_CHAR_INDEX];
				fontsize = fontsize * DOUBLE_HEIGHT_SCALE_FACTOR;
			} else {
				// The single is just fine in this case
				this.ch = data[SINGLE_HEIGHT_CHAR_INDEX];
			}
			this.value = Character.toString(this.ch);

			
			// Re-derived and re-measured because both the character and the font size may have
			// changed; the earlier metrics describe only the single glyph.
			this.font = baseFont.deriveFont(Font.PLAIN, fontsize);
			measure = WmiFontResolver.getFontMetrics(this.font);
			ascent = measure.getCharacterProperty(WmiFontMetrics.CHARACTER_ASCENT, this.ch, false);
			descent = measure.getCharacterProperty(WmiFontMetrics.CHARACTER_DESCENT, this.ch, false);
			larger = ascent + descent;
			// Centres the glyph within size, with yOffset as the baseline's distance below y.
			// Example: size 30, ascent 18 and descent 6 give larger 24, diff 3 and yOffset 21,
			// leaving 3 above and 3 below. A glyph taller than size gives a negative diff and
			// overhangs both ends equally.
			int diff = Math.round(0.5F * (size - larger));
			this.yOffset = diff + ascent;
			// property 0 is the character width
			this.width = measure.getCharacterProperty(WmiFontMetrics.CHARACTER_WIDTH, this.ch, false);
		}

		/**
		 * draws the bracket glyph at the requested location on the graphics context
		 * @param g The graphics context to draw into. The context will be drawn into
		 * at (x, y)
		 * @param x The x location to draw the bracket glyph
		 * @param y The y location to draw the bracket glyph.  The glyph will be
		 * drawn at the requested y location, plus any addition offset needed to
		 * centre the glyph within the requested area.
		 * @param printerFriendly true if the glyph is being draw in a print friendly
		 * way. false if the glyph is simply being drawn for display purposes.
		 */
		public void draw(java.awt.Graphics g, int x, int y, boolean printerFriendly)
		{
			// The caller's font is restored so the bracket font does not carry over into later
			// drawing; printerFriendly is ignored.
			Font saved = g.getFont();
			g.setFont(font);
			g.drawString(value, x, y + yOffset);
			g.setFont(saved);
		}

		/**
		 * Gets the width that this character will draw
		 * @param printerFriendly true if the glyph is being draw in a print friendly
		 * way. false if the glyph is simply being drawn for display purposes.
		 * @return the width that this character will draw
		 */
		public int getWidth(boolean printerFriendly)
		{
			// Fixed at construction, so printerFriendly makes no difference.
			return width;
		}

		/**
		 * Causes the glyph to validate its layout, so that calls to getWidth will
		 * return the updated value.
		 * @param printerFriendly true if the glyph is being draw in a print friendly
		 * way. false if the glyph is simply being drawn for display purposes.
		 */
		public void validateLayout(boolean printerFriendly)
		{
			// NOOP, layout is always up to date, once the data has been set in the
			// construction
		}
		
		public boolean singleCharacterBracketAllowed() {
			return true;
		}
	}
}
