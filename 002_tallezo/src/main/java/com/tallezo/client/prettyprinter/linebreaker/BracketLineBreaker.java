package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;

/**
 *This class inherits from defaultLineBreaker and breaks a row before a bracketed
 * subexpression (child 0 is the content, child 1 the left bracket, child 2 the right bracket).
 * The method  {@link #linebreak(LayoutBox, 
 * com.tallezo.client.prettyprinter.linebreaker.LineBreakLayoutBox, com.tallezo.client.prettyprinter.LayoutFormatter, 
 * double, boolean, double, double) linebreak()}  may not successfully force this kind of break to 
 * occur. If that fails, the method will resort to the behaviour specified in the default line breaking function. 
 */

public class BracketLineBreaker extends DefaultLineBreaker {

	/**
	 * perform a generic linebreaking operation on this layout box and add it to the target.
	 * 
	 * @param source The line which may need to be broken.  This line is broken up and the associated
	 * LayoutBox structure is added to the output.
	 * @param target The default implementation uses this to receive the LayoutBox structure associated
	 * with the broken row.  It is often ignored.
	 * @param formatter A structure of variables describing font and layout settings
	 * @param forceLine This flag indicates whether the linebreaking operation is required or optional.  Linebreaking
	 * may not be a viable solution for some dags.
	 * @param xOffset This is the x-axis offset of the start of the line to be broken.
	 * @param yOffset This is the y-axis offset of the start of the line to be broken.
	 */
	public LayoutBox linebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean forceLine, double xOffset, double yOffset) {
		LineBreakLayoutBox rootBox = target;
		// Only a box that overflows the remaining width is taken apart; otherwise the whole
		// bracketed expression goes onto the current row as one unit.
		if (!fitsOnLine(source, rootBox, rwidth)) {
			xOffset += source.getXorig();
			yOffset += source.getYorig();
			// Children follow a fixed order (content, left bracket, right bracket), so indices 1
			// and 2 are the brackets.
			LayoutBox leftBrack = source.getChild(1);
			LayoutBox rightBrack = source.getChild(2);
			LayoutBox bracketedItem = source.getChild(0);
			// Bracket breaking needs all three parts; any other shape is handed to the default
			// breaker.
			if (leftBrack != null && rightBrack != null && bracketedItem != null) {
				// find good breaking point
				if(!findGoodBreakPoint(source, rootBox, rwidth, 0) && rootBox.getCurrentLineWidth() > 0)
				{
					// With no break point in the remaining width, a fresh row is started so the
					// left bracket opens the new line instead of ending the full one.
					rootBox.finishCurrentRow(formatter);
					rootBox.createNewRow(formatter);
				}
				rootBox.addChild(leftBrack, xOffset, yOffset);
				// Only the content is broken further; each bracket is always placed as a single
				// box.
				nextLinebreak(bracketedItem, rootBox, formatter, rwidth, false, xOffset, yOffset);
				// The closing bracket goes alone onto a new row rather than overflowing the
				// current one.
				if(!fitsOnLine(rightBrack, rootBox, rwidth))
				{
					rootBox.finishCurrentRow(formatter);
					rootBox.createNewRow(formatter);
				}
				rootBox.addChild(rightBrack, xOffset, yOffset);
			}
			else
			{
				// The factory returns a shared, cached instance, so this fallback does not build a
				// breaker per call.
				LineBreaker linebreaker = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_DEFAULT);
				linebreaker.linebreak(source, rootBox, formatter, rwidth, forceLine, xOffset, yOffset);
			}
		
		} else {
			rootBox.addChild(source, xOffset, yOffset);
		}
	
		return rootBox;
	}

	/**
	 * This method checks to see if a suitable breaking point exists in the line.  This method is recursive.
	 * @param box This is the top level box of the dag which has been determined to exceeds the available width.
	 * @param rootBox The root of the linebreaking structure
	 * @param width The remaining width on the current line.
	 * @param startIndex The index of the child from which to start.
	 */
	public boolean findGoodBreakPoint(LayoutBox box, LineBreakLayoutBox rootBox, double width, int startIndex) {
		// look for a legal linebreak point.  Start by considering the
		// operand layout box.
		boolean goodBreak = false;
	
		// Index 2 leaves only the right bracket to consider, which always counts as a break point.
		if (startIndex == 2) {
			goodBreak = true;
		} else {
			LayoutBox left = box.getChild(1);
			LayoutBox content = box.getChild(0);
			// determine strictly the remaining width
			double adjustedWidth = 0.0;
			// The left bracket's width is deducted only when the search starts at index 0; for any
			// other start adjustedWidth stays 0.0.
			if (startIndex == 0 && left != null) {
				adjustedWidth = width - left.getWidth();
			}
			// Example: width 40 and a bracket 8 wide leave 32, so the content's own breaker is
			// asked. It is passed adjustedWidth, not width.
			if (adjustedWidth > 0.0 && width > 0.0) {
				LineBreaker breaker = content.getLineBreaker();
				goodBreak = breaker.findGoodBreakPoint(content, rootBox, adjustedWidth, 0);
			} else if (adjustedWidth <= 0.0 && width > 0.0) {
				// When the bracket alone uses up the remaining width, breaking before it is
				// accepted. A zero or negative width always gives false.
				goodBreak = true;
			}
		}
		return goodBreak;
	}

}// BracketLineBreaker Class
