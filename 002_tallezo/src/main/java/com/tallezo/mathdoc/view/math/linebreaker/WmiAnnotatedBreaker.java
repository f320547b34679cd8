package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiOverView;

/**
 * 	This line breaker is used for an annotated expression, represented by a
 * 	<code>WmiOverView</code>. If it does not fit on the line, the annotated
 * 	expression is line broken and the annotation is placed on a new row.
 */
public class WmiAnnotatedBreaker extends WmiDefaultLineBreaker {
	
	/**
	 *	@see WmiLineBreaker#linebreak
	 */
	@Override
	public void linebreak(WmiLinebrokenView target, WmiView source,
			WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {

		// The whole over view is added unbroken only when it fits in the rest of the current row
		// and its model is not in the force set.
		if (keepOnLine(target, source, forceSet, widthHint)) {
			
			addChild(target, source);

		} else if (source instanceof WmiOverView) {
			
			WmiOverView oview = (WmiOverView) source;
			// Child 0 is placed on its own row after the break; only child 1, the annotated
			// expression, is line broken further.
			WmiView table = oview.getChild(0);
			WmiView expr = oview.getChild(1);
			
			// line break the annotated expression, then put the annotation on a new row
			nextLinebreak(target, expr, forceSet, widthHint, false);
			
			// Padding out the current row before starting a new one means the annotation always
			// begins a row of its own.
			finishCurrentRow(target, forceSet);
			createNewRow(target);
			addChild(target, table);

		}
	}
	
}
