package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.model.WmiFontAttributeSet;

/**
 * Each subclass edits a font attribute set in place for one kind of math content.
 */
public abstract class WmiMathFormatOperation {

	/**
	 * Modifies the attributes as per a particular implementation of this class
	 * 
	 * @param s the attributes to be modified.
	 */
	public abstract void format(WmiFontAttributeSet s);

	/**
	 * Formats an operator
	 */
	public static class  WmiOperatorFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			int style = s.getExtendedStyle();		
			// Clears the two lowest extended-style bits and keeps the rest, so 7 becomes 4.
			style &=~3;
			s.setExtendedStyle(style);
		}
	}
	
	/**
	 * Formats a keyword operator
	 */
	public static class WmiKeywordOperatorFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			int style = s.getExtendedStyle();		
			// Clears bit value 2 and sets bit value 1, so 6 becomes 5 and 0 becomes 1.
			style &=~2;
			style |= 1;
			s.setExtendedStyle(style);
		}

	}

	/**
	 * Formats a number
	 */
	public static class WmiNumericFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			int style = s.getExtendedStyle();		
			style &=~3;
			s.setExtendedStyle(style);
		}
	}

	/**
	 * Formats a bracket operator
	 */
	public static class WmiBracketOpFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			int style = s.getExtendedStyle();		
			style &=~3;
			s.setExtendedStyle(style);
		}
	}

	/**
	 * Does nothing
	 */
	public static class WmiDoNothingFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {}
	}

	/**
	 * Sets the font style of a string
	 */
	public static class WmiStringFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			int style = s.getExtendedStyle();		
			style &=~3;
			s.setExtendedStyle(style);
		}
	}

	/**
	 * Formats a keyword identifier
	 */
	public static class WmiKeywordIdentifierFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			int style = s.getExtendedStyle();		
			style &=~3;
			s.setExtendedStyle(style);
		}
	}

	/**
	 * Formats a general (non-keyword) identifier
	 */
	public static class WmiIdentifierFormat extends WmiMathFormatOperation {
		@Override
		public void format(WmiFontAttributeSet s) {
			// Uses the plain style flags, not the extended style that the other formats change.
			s.setStyle(WmiFontAttributeSet.ITALIC_STYLE, true);
			s.setStyle(WmiFontAttributeSet.BOLD_STYLE, false);
		}
	}

}
