package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathIdentifierView;
import com.tallezo.mathdoc.view.math.WmiUnderOverView;

/**
 * 	This line breaker understands the operators that have a central glyph, such as Sum and Product.
 * 	When the under-over construct does not fit on the line, it is flattened into the
 * 	function call form, e.g. <code>Sum(f, i..n)</code>.
 */
public abstract class WmiCentralGlyphLineBreaker extends WmiSpecialFunctionLineBreaker {

	// constants for indices into the Wmi<foo>Views that are broken apart
	private static int UNDER_OVER = 0;
	/**
	 * Child 1 of the inline view is never read; only the under-over at 0 and the function at 2 are
	 * used.
	 */
	private static int FUNCTION = 2;
	
	/**
	 * Child 0 of the under-over is never read here; in the flat form it is replaced by the
	 * operator text.
	 */
	private static final int UNDER_INDEX = 1;
	private static final int OVER_INDEX = 2;
	/**
	 * Only an inline view with exactly three children is treated as this construct; any other
	 * shape is added whole.
	 */
	private static final int INLINE_NORMAL_LENGTH = 3;
	
	
	/**
	 * 	Line break this under-over construct looking for a central operator glyph. 
	 */
	@Override
	public void linebreak(WmiLinebrokenView target, WmiView source,
			WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
		
		if(keepOnLine(target, source, forceSet, widthHint)) {
			addChild(target, source);
		} else if(source instanceof WmiInlineView) {
			WmiInlineView oldInline = (WmiInlineView)source;
			WmiSpecialFunctionList views = new WmiSpecialFunctionList();
			
			// first double check that we are handling the correct type of object
			if(oldInline.getChildCount() == INLINE_NORMAL_LENGTH && 
					(oldInline.getChild(UNDER_OVER) instanceof WmiUnderOverView) && 
					(oldInline.getChild(FUNCTION) instanceof WmiPositionedView)) 
			{
				WmiUnderOverView underOver = (WmiUnderOverView)oldInline.getChild(UNDER_OVER);
				WmiPositionedView funcView = (WmiPositionedView)oldInline.getChild(FUNCTION);
				
				// Figure out whether we need to preserve the structure of the under and over
				// elements.  Sometimes these elements will need to be broken to fit on their lines
				// sometimes they'll be able to remain part of the structure
				if(keepOnLine(target, underOver, forceSet, widthHint)) {
					// When the under-over itself fits, it stays as one unit and only the function
					// after it may be broken.
					views = buildPreserveOverUnder(underOver, funcView);
				} else {
					// flatten the under-over and the function into the function call form
					views = buildFlatViewList(underOver, funcView);
				}
			}
			
			// An empty list means the shape check failed, so the source is added unbroken even
			// though it did not fit.
			if(views.size() > 0) {
				addViewsToTarget(views, target, forceSet, widthHint, forceLine);
			} else {
				addChild(target, source);
			}
		}
	}

	
	private WmiSpecialFunctionList buildPreserveOverUnder(WmiUnderOverView underOver, WmiPositionedView funcView) {
		WmiSpecialFunctionList views = new WmiSpecialFunctionList();
		views.add(underOver, false);
		views.add(funcView, false);
		return views;
	}

	
	/**
	 * 	Figure out which of the under, over and function components is the tallest.  Create a series of
	 * 	mathematical symbol tokens, and return them as a list from left to right:
	 * 	<ol>
	 * 		<li>Symbol like product or sum</li>
	 * 		<li>symbol representing the start of the fenced function</li>
	 * 		<li>the original function (function)</li>
	 * 		<li>The comma (,) delimiter</li>
	 * 		<li>the under component (x of sum)</li>
	 * 		<li>the dot dot (..) delimiter</li>
	 * 		<li>the over component (y of sum)</li>
	 * 		<li>the closing paren</li>
	 * 	</ol>
	 * 
	 */
	private WmiSpecialFunctionList buildFlatViewList(WmiUnderOverView underOver, WmiPositionedView function) throws WmiNoReadAccessException {
		WmiSpecialFunctionList views = new WmiSpecialFunctionList();
		WmiPositionedView temp = null;
		WmiPositionedView under = (WmiPositionedView)underOver.getChild(UNDER_INDEX);
		WmiPositionedView over = (WmiPositionedView)underOver.getChild(OVER_INDEX);
		// Both parentheses stretch to the tallest of under, over and function; for example heights
		// 12, 9 and 20 give 20.
		int stretchHeight = Math.max(Math.max(under.getHeight(), over.getHeight()), function.getHeight());
		
		// The operator name takes its font from the nearest MATH ancestor; if there is none, or it
		// has no font attributes, an operator token styled from the over view is used instead.
		WmiModel attrsSrc = WmiModelUtil.findAncestorOfTag(underOver.getModel(), WmiModelTag.MATH);
		WmiMathContext context = null;
		if(attrsSrc != null && attrsSrc.getAttributes() instanceof WmiFontAttributeSet) {
			context = new WmiMathContext((WmiFontAttributeSet)attrsSrc.getAttributes());
		}
		
		
		if(context == null) {
			temp = constructMathOperatorView(getOperatorText(), 0, over);
		} else {
			WmiIdentifierModel idModel = new WmiIdentifierModel(attrsSrc.getDocument(), getOperatorText(), getOperatorText(), context, false);
			temp = new WmiMathIdentifierView(idModel, under.getDocumentView());
		}
		// Views flagged true are new and get laid out before placement; the reused under, over and
		// function views are flagged false.
		views.add(temp, true);
		
		// The list is emitted left to right, so this order produces Operator(function,
		// under..over).
		temp = constructMathOperatorView("(", stretchHeight, function);
		views.add(temp, true);
		
		views.add(function, false);

		// Separators use a stretch height of zero, so only the parentheses grow with the content.
		temp = constructMathOperatorView(",", 0, over);
		views.add(temp, true);
		
		views.add(under, false);
		
		temp = constructMathOperatorView("..", 0, over);
		views.add(temp, true);
		
		views.add(over, false);
		
		temp = constructMathOperatorView(")", stretchHeight, function);
		views.add(temp, true);
		
		return views;
	}
		
	/**
	 * 	Line breaker for the Sum operator.
	 */
	public static class WmiSumLineBreaker extends WmiCentralGlyphLineBreaker {
		/**
		 * Sum and Product differ only in this name, which is written before the parentheses.
		 */
		private static String OPERATOR_TEXT = "Sum";
		
		/**
		 * 	Provides the name of the function that gets added to the line when undoing
		 * 	the under-over.
		 */
		@Override
		protected String getOperatorText() {
			return OPERATOR_TEXT;
		}
	}
	
	public static class WmiProductLineBreaker extends WmiCentralGlyphLineBreaker {
		private static String OPERATOR_TEXT = "Product";
		
		/**
		 * 	Provides the name of the function that gets added to the line when undoing
		 * 	the under-over.
		 */
		@Override
		protected String getOperatorText() {
			return OPERATOR_TEXT;
		}
	}
	
	
}
