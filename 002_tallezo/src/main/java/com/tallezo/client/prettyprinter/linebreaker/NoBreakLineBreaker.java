package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;

/**
 * A line breaker for boxes that are never split: the box is placed whole, on a new row when it
 * does not fit in what is left of the current one.
 */
public class NoBreakLineBreaker extends DefaultLineBreaker {

	@Override
	public LayoutBox linebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean forceLine, double xOffset, double yOffset) {
		// A row that already holds something is closed first; on an empty row the box is placed
		// even when it is wider than the row.
		if (!fitsOnLine(source, target, rwidth) && target.getCurrentLineWidth() > 0) {
			target.finishCurrentRow(formatter);
			target.createNewRow(formatter);
		}
		target.addChild(source, xOffset, yOffset);
		return target;
	}

	/**
	 * The box holds no break point: only a box that fits whole is a good break.
	 */
	@Override
	public boolean findGoodBreakPoint(LayoutBox box, LineBreakLayoutBox rootBox, double rwidth, int startIndex) {
		return fitsOnLine(box, rootBox, rwidth);
	}
}
