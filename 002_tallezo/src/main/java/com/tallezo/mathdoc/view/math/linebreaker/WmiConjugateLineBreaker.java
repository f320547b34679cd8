package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;
import com.tallezo.mathdoc.view.math.WmiOverView;

/**
 * 	This line breaker will unravel the Conjugate operator to make it display in line-broken style.
 * 	An over view holding the conjugated expression becomes <code>conjugate(expression)</code>.
 */
public class WmiConjugateLineBreaker extends WmiSpecialFunctionLineBreaker {
	private static final String OPERATOR_TEXT = "conjugate";
	
	// constants for indices into the Wmi<foo>Views that are broken apart
	private static final int BASE_INDEX = 0;
	
	/**
	 * Only an over view with exactly two children is flattened; child 0 is the conjugated
	 * expression and child 1 is not carried into the flat form.
	 */
	private static final int OVER_SIZE = 2;

	/**
	 * 	Provides the name of the function that gets added to the line when undoing
	 * 	the conjugate notation.
	 */
	@Override
	protected String getOperatorText() {
		return OPERATOR_TEXT;
	}
	
	/**
	 * 	Line breaks the conjugate function view as described in the comments for the class.
	 */
	@Override
	public void linebreak(WmiLinebrokenView target, WmiView source,
			WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
		if(keepOnLine(target, source, forceSet, widthHint)) {
			addChild(target, source);
		} else if(source instanceof WmiOverView) {
			WmiOverView oldOverView = (WmiOverView)source;
			WmiSpecialFunctionList views = new WmiSpecialFunctionList();
			
			// first double check that we are handling the correct type of object
			if(oldOverView.getChildCount() == OVER_SIZE &&
					(oldOverView.getChild(BASE_INDEX) instanceof WmiPositionedView)) {
				views = buildFlatViewList((WmiPositionedView)oldOverView.getChild(BASE_INDEX));
			}
			
			// An empty list means the shape check failed, so the over view is added whole even
			// though it did not fit.
			if(views.size() > 0) {
				addViewsToTarget(views, target, forceSet, widthHint, forceLine);
			} else {
				addChild(target, source);
			}
		}
	}
	
	private WmiSpecialFunctionList buildFlatViewList(WmiPositionedView view) 
		throws WmiNoReadAccessException 
	{
		// Both parentheses stretch to the height of the expression, while the name is built with a
		// stretch height of zero.
		int stretchHeight = view.getHeight();
		WmiSpecialFunctionList views = new WmiSpecialFunctionList();
		WmiMathOperatorView temp = constructMathOperatorView(getOperatorText(), 0, view);
		views.add(temp, true);
		temp = constructMathOperatorView("(", stretchHeight, view);
		views.add(temp, true);
		views.add(view, false);
		temp = constructMathOperatorView(")", stretchHeight, view);
		views.add(temp, true);
		
		return views;
	}
}
