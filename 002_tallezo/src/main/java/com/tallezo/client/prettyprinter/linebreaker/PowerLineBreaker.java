package com.tallezo.client.prettyprinter.linebreaker;

import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.PowerLayoutBox;

/**
 * Breaks a power. A power laid out with its exponent raised keeps the base and the exponent
 * together on one row; a power laid out inline (base ^ exponent) breaks between its parts.
 */
public class PowerLineBreaker extends DefaultLineBreaker {

	private static final NoBreakLineBreaker WHOLE = new NoBreakLineBreaker();

	@Override
	public LayoutBox linebreak(LayoutBox source, LineBreakLayoutBox target, LayoutFormatter formatter, double rwidth, boolean forceLine, double xOffset, double yOffset) {
		if (source instanceof PowerLayoutBox) {
			return WHOLE.linebreak(source, target, formatter, rwidth, forceLine, xOffset, yOffset);
		}
		return super.linebreak(source, target, formatter, rwidth, forceLine, xOffset, yOffset);
	}

	@Override
	public boolean findGoodBreakPoint(LayoutBox box, LineBreakLayoutBox rootBox, double rwidth, int startIndex) {
		if (box instanceof PowerLayoutBox) {
			return WHOLE.findGoodBreakPoint(box, rootBox, rwidth, startIndex);
		}
		return super.findGoodBreakPoint(box, rootBox, rwidth, startIndex);
	}
}
