package com.tallezo.mathdoc.view.math.renderers;

import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.font.WmiFontResolver;

import java.awt.Font;

/**
 * This class is designed to handle the rendering of the Mathematics Square Root
 * through an outline and morph rules.
 */
public class WmiSquareRootRenderer extends WmiGlyphRenderer {

	/**
	 * Square Root outline
	 */
	private static final float[][] OUTLINE = {
		{0.5745098F, 0.0F},
		{0.31568632F, 1.0F},
		{0.28529415F, 1.0F},
		{0.07156863F, 0.5872549F},
		{0.0F, 0.6156863F},
		{0.0F, 0.5911765F},
		{0.12352941F, 0.54313725F},
		{0.29607844F, 0.87647057F},
		{0.5225491F, 0.0F},
		{}
	};

	/**
	 * Square Root morph rules
	 */
	private static final int[] MORPH_RULES = 
	{
		23, 3, 3, 3, 3, 3, 3, 3, 23,
		0 		
	}; 


	/**
	 * Returns the outline for the square root
	 * @return The outline of the square root
	 */
	protected float[][] getGlyphOutline()
	{
		return OUTLINE;
	}

	/**
	 * Returns the rules for morphing the root
	 * @return the rules for morphing the root
	 */
	protected int[] getStretchRules()
	{
		// One rule per outline row: the two points at y 0 carry 23, the rest carry 3, and the
		// final 0 matches the empty row.
		return MORPH_RULES;
	}


	/**
	 * This will perform the morphing of the square root.. 
	 * @param baseGlyph The base glyph for the square root
	 * @param f The font to use 
	 * @param stretchHeight The amount the root now spans
	 */
	protected void morphGlyph(float[][] baseGlyph, Font f, int stretchHeight)	
	{
		float fontSize = f.getSize2D();
		// Clamped first so the root is never stretched shorter than the font's maximum ascent plus
		// descent.
		stretchHeight = adjustBracketSize(f, stretchHeight);
		stretchScale(baseGlyph, fontSize, stretchHeight, getStretchRules());
	}

	/**
	 * This ensures that the height to stretch is not too small.
	 * @param f The font used for the glyph we are scaling.
	 * @param stretchHeight The requested stretch height 
	 * @return The amount of stretch that should be applied..
	 */
	protected int adjustBracketSize(Font f, int stretchHeight) {
		WmiFontMetrics metrics = WmiFontResolver.getFontMetrics(f);
		// property 3 is the maximum ascent, 4 the maximum descent
		int ascent = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_ASCENT);
		int descent = metrics.getFontProperty(WmiFontMetrics.MAXIMUM_DESCENT);
		int bracketMin = ascent + descent;
		// Example: ascent 14 and descent 4 give a minimum of 18; a request of 12 becomes 18, while
		// 25 stays 25.
		if (stretchHeight < bracketMin) {
			stretchHeight = bracketMin;
		}

		return stretchHeight;
	}
}
