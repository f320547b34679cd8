package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.view.WmiAdaptiveLayoutView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiInlineView;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRowView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;
import com.tallezo.mathdoc.view.math.renderers.WmiOperatorRenderer;

/**
 * 	This is the default line breaking strategy, which just means that any component that has comes up for line breaking will 
 * 	be added to the screen until there is a problem fitting the object to a line.  At that point, it will simply copy down the
 * 	children of the object and try to fit each one of those to a line. This continues until a child can fit on a line.
 * 
 * 	This is just the base strategy.  It is used by any strategy that does not need the outermost object of an 
 * 	expression to be kept on the same line but need the children to be able to break across lines.
 * 
 */
public class WmiDefaultLineBreaker implements WmiLineBreaker {

	/**
	 * Indent is the math indent level times the zoom factor times this factor, truncated to int
	 * after each step; for example level 2 at zoom 100 gives 200, then 40.
	 */
	private static final float INDENT_SCALE_FACTOR = 0.2f;

	/**
	 * With a factor of zero, the line spacing set on new rows is always 0, whatever the zoom.
	 */
	private static final float SPACING_SCALE_FACTOR = 0.0f;

	/**
	 * 	Line breaks the input view into the output view with respect to the remaining width available on the line.
	 * 
	 */
	@Override
	public void linebreak(WmiLinebrokenView target, WmiView source, WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
		// A composite is first tried whole and is split into its children only if it does not fit;
		// a null source is ignored.
		if (source instanceof WmiCompositeView) {
			linebreakComposite(target, (WmiCompositeView) source, forceSet, widthHint, forceLine);
		} else if (source != null) {
			linebreakChild(target, source, forceSet, widthHint, forceLine);
		}
	}

	public synchronized WmiRowView lineBreakChildren(WmiCompositeView view, int width) throws WmiNoReadAccessException {
		return null;
	}

	/**
	 * Children are handled in order by linebreakChild, so each child that fits is appended whole.
	 */
	public void linebreakComposite(WmiLinebrokenView target, WmiCompositeView source, WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
		if (!keepOnLine(target, source, forceSet, widthHint)) {
			int size = source.getChildCount();
			for (int i = 0; i < size; i++) {
				WmiView child = source.getChild(i);
				if (child != null) {
					linebreakChild(target, child, forceSet, widthHint, forceLine);
				}
			}
		} else {
			addChild(target, source);
		}
	}

	public void linebreakChild(WmiLinebrokenView target, WmiView source, WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
		// if the child can fit onto the line, then it should be rendered there no matter what,
		// but if it cannot and it is indeed a composite child, then it should be broken down and
		// its own children should be processed (in fact the process should start over with the new children).
		// If the issue is not that the child cannot fit on the line, we run a further check to see whether
		// it was forced off of the current line.  If not, we should work on finding a good breaking point
		// in order to put it onto the next line.

		// to avoid things that are auto-forced to the next line because there is room for a small
		// bit of the object, but really far less than than the first child
		if (keepOnLine(target, source, forceSet, widthHint) && !forceLine && !forceSet.hasModels()) {
			addChild(target, source);
		} else if (!keepOnLine(target, source, forceSet, widthHint) && !forceLine) {
			// to avoid breaking when on an empty line, or after another child
			if (!(source instanceof WmiCompositeView)) {
				// A leaf that does not fit starts a new row unless the current row is still empty,
				// so an empty row is never closed.
				if (!forceLine && !isEmptyLine(target)) {
					finishCurrentRow(target, forceSet);
					createNewRow(target);
				}
			} else {
				// The default hasGoodBreakPoint always returns false, so here a composite that
				// does not fit always starts a new row.
				if (!forceLine && !hasGoodBreakPoint(target, source, forceSet, widthHint, 0)) {
					finishCurrentRow(target, forceSet);
					createNewRow(target);
				}
			}

			// Checked again because a new row may have been started, which leaves more width
			// available.
			if (keepOnLine(target, source, forceSet, widthHint)) {
				addChild(target, source);
			} else {
				nextLinebreak(target, source, forceSet, widthHint, false);
			}
		} else {
			nextLinebreak(target, source, forceSet, widthHint, false);
		}
	}

	/**
	 * A target with no rows counts as an empty line. Every row is expected to be a WmiInlineView.
	 */
	protected boolean isEmptyLine(WmiLinebrokenView target) {
		boolean isEmpty = true;
		int size = target.getChildCount();
		if (size > 0) {
			WmiInlineView inline = (WmiInlineView) target.getChild(size - 1);
			isEmpty = (inline.getChildCount() == 0);
		}
		return isEmpty;
	}

	protected void createNewRow(WmiLinebrokenView target) throws WmiNoReadAccessException {
		// An empty last row is reused rather than stacking blank rows.
		if (!isLastRowEmpty(target)) {
			target.addRow();
		}

		// the proper amount of indentation is added here as well.		
		int indent = getIndent(target);

		WmiModel model = target.getModel();
		WmiMathDocumentModel docModel = model.getDocument();
		int spacing = (int) (SPACING_SCALE_FACTOR * docModel.getZoomFactor());

		int size = target.getChildCount();
		if (size > 0) {
			// Padding slot 1 starts as the full break width; finishCurrentRow later replaces it
			// with the width actually left over.
			WmiInlineView lastRow = (WmiInlineView) target.getChild(size - 1);
			// set indentation
			lastRow.setPadding(indent, WmiInlineView.LEFT_INDENT);

			// assign spacing between lines
			lastRow.setPadding(spacing, WmiInlineView.TOP_INDENT);

			// set right margin of the new line
			lastRow.setPadding(target.getBreakWidth(), WmiInlineView.RIGHT_INDENT);
		}
	}

	protected int getIndent(WmiLinebrokenView target) throws WmiNoReadAccessException {
		int indent = target.getMathIndentLevel();
		WmiModel model = target.getModel();
		WmiMathDocumentModel docModel = model.getDocument();
		indent *= docModel.getZoomFactor();
		indent *= INDENT_SCALE_FACTOR;
		return indent;
	}

	protected void finishCurrentRow(WmiLinebrokenView target, WmiForceBreakSet forceSet) throws WmiNoReadAccessException {
		// The unused width goes into the right padding, so a finished row spans the break width;
		// for example a break width of 400 with 310 used gives 90. Empty and overfull rows are
		// left as they are.
		int width = getLineWidth(target);
		int breakWidth = target.getBreakWidth();
		if (breakWidth > width) {
			int size = target.getChildCount();
			if (size > 0) {
				WmiInlineView lastRow = (WmiInlineView) target.getChild(size - 1);
				if (lastRow.getChildCount() > 0) {
					lastRow.setPadding(breakWidth - width, WmiInlineView.RIGHT_INDENT);
				}
			}
		}
	}

	private boolean isLastRowEmpty(WmiLinebrokenView target) {
		boolean ret = false;
		int size = target.getChildCount();
		if (size > 0) {
			WmiInlineView lastRow = (WmiInlineView) target.getChild(size - 1);
			if (lastRow.getChildCount() == 0) {
				ret = true;
			}
		}
		return ret;
	}

	protected WmiPositionedView addChild(WmiLinebrokenView target, WmiView source) throws WmiNoReadAccessException {
		// The first row is created on demand. The view is always appended to the last row without
		// a width check, so callers must decide fit first.
		int size = target.getChildCount();
		WmiInlineView inline;
		if (size == 0) {
			target.addRow();
			size++;
		}

		inline = (WmiInlineView) target.getChild(size - 1);
		inline.applyMathRules(true);
		inline.lockOperatorSize(true);

		/* If this view is adaptive, we want to restore it to its original,
		 * non-adaptive state before adding it to the row. 
		 */
		if (source instanceof WmiAdaptiveLayoutView) {
			((WmiAdaptiveLayoutView) source).restoreOriginalView();
		}

		inline.appendView(source);
		return (WmiPositionedView) source;
	}

	/**
	 * 	Determines whether the source view, with the indentation, fits within the break width of a new line.
	 * 
	 * 	@param target 		- the line-broken version of the current object.
	 * 	@param source		- the current object being processed for line-breaking.
	 * 	@return whether the source fits on a new line
	 */
	protected boolean fitsOnNewLine(WmiLinebrokenView target, WmiView source) throws WmiNoReadAccessException {
		// The comparison is strict: a width of 380 plus an indent of 20 against a break width of
		// 400 does not fit. A view that is not positioned never fits.
		int indent = getIndent(target);
		int breakWidth = target.getBreakWidth();
		return source instanceof WmiPositionedView ? breakWidth > ((WmiPositionedView) source).getWidth() + indent : false;
	}

	/**
	 * 	This method determines whether or not the current object can fit on the current line.
	 * 	It does not fit if the target has no rows yet, if it is wider than the remaining width
	 * 	of the line, or if its model is in the force set.
	 * 
	 */
	protected boolean keepOnLine(WmiLinebrokenView target, WmiView source, WmiForceBreakSet forceSet, int widthHint) throws WmiNoReadAccessException {
		boolean fits = false;
		int size = target.getChildCount();
		// With no rows yet nothing fits, and a view that is not positioned never fits.
		if (size > 0 && source instanceof WmiPositionedView) {
			WmiPositionedView test = (WmiPositionedView) source;
			// Available width is the break width minus the last row's left padding and content;
			// for example 400 - (20 + 250) leaves 130. The width hint is not used.
			int availableWidth = target.getBreakWidth() - getLineWidth(target);
			if (source instanceof WmiAdaptiveLayoutView) {
				test = (WmiPositionedView) (((WmiAdaptiveLayoutView) test).getPreferredView(availableWidth, WmiAdaptiveLayoutView.IGNORE_DIMENSION));
			}
			fits = (((WmiPositionedView) source).getWidth() <= availableWidth);
		}

		// next check again the history of moved objects
		if (fits) {
			// only do this check if the object will fit on line
			WmiModel sourceModel = source.getModel();
			// The force set is consulted only when the width fits; a model in the set always
			// reports not fitting.
			fits = !forceSet.contains(sourceModel);
		}

		return fits;
	}

	protected int getLineWidth(WmiLinebrokenView target) throws WmiNoReadAccessException {
		int width = 0;
		int size = target.getChildCount();
		if (size > 0) {
			WmiInlineView lastRow = (WmiInlineView) target.getChild(size - 1);
			// Line width counts the left padding (the indent) but not the right padding.
			width += lastRow.getPadding(WmiInlineView.LEFT_INDENT);
			size = lastRow.getChildCount();
			for (int i = 0; i < size; i++) {
				WmiPositionedView child = (WmiPositionedView) lastRow.getChild(i);
				width += child.getWidth();
			}
		}
		return width;
	}

	/** 
	 * 	Checks whether the view in question has a good break point. The default
	 * 	strategy never finds one.
	 * 
	 * 	@return whether a good break point was found
	 */
	@Override
	public boolean hasGoodBreakPoint(WmiLinebrokenView target, WmiView source, WmiForceBreakSet forceSet, int widthHint, int startIndex) throws WmiNoReadAccessException {
		return false;
	}

	/**
	 * 	Hook for line breaking the source view further; does nothing here.
	 */
	public static void nextLinebreak(WmiLinebrokenView target, WmiView source, WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
	}

	/**
	 * 	Adds a bracket operator stretched to the height of the source view, starting a
	 * 	new row if it does not fit on the current line.
	 */
	protected void addBracket(WmiLinebrokenView target, WmiForceBreakSet forceSet, WmiCompositeModel parent, WmiPositionedView source, String bracketCode, WmiMathDocumentModel docModel, WmiMathDocumentView docView, WmiMathContext context) throws WmiNoReadAccessException {
		// If the parent cannot be set for lack of write access, the error is logged and the
		// bracket is still added.
		WmiMathTokenModel opBracket = WmiMathFactory.createMathOperatorToken(docModel, bracketCode, context);
		try {
			opBracket.setParent(parent);
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		}
		WmiMathOperatorView bracket = new WmiMathOperatorView(opBracket, docView);
		// The bracket is laid out once at its natural size, then laid out again by its renderer at
		// the source's height and given the source's baseline.
		bracket.invalidate(WmiView.LAYOUT_VALIDITY);
		bracket.layoutView();
		int stretchHeight = source.getHeight();

		// write the internals for laying out operators
		bracket.setStretchHeight(stretchHeight);
		WmiOperatorRenderer renderer = WmiMathOperatorView.getRenderer(bracketCode);
		renderer.layoutView(bracket, stretchHeight);
		bracket.setBaseline(source.getBaseline());

		// The width hint is recomputed from the current row rather than taken from the caller.
		int widthHint = target.getBreakWidth() - getLineWidth(target);
		if (!keepOnLine(target, bracket, forceSet, widthHint)) {
			finishCurrentRow(target, forceSet);
			createNewRow(target);
		}
		addChild(target, bracket);
	}

}
