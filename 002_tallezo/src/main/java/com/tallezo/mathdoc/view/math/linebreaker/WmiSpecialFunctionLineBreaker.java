package com.tallezo.mathdoc.view.math.linebreaker;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiLinebrokenView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.math.WmiMathOperatorView;

import java.util.Vector;

/**
 *	This class does the bulk of the work for flattening the internal structure of 
 *	any of the mathematical functions that take in an expression, but should be 
 *	broken apart into a function call form when they are line broken.
 *
 */
public abstract class WmiSpecialFunctionLineBreaker extends WmiDefaultLineBreaker {
	/**
	 * 	Provides the name of the function that gets added to the line when undoing
	 * 	the special notation.
	 */
	protected abstract String getOperatorText();

	/**
	 * 	This method constructs a math operator view for the given symbol, with a context
	 * 	derived from the base view, and sets its height and stretch height.
	 * 
	 * 	@param symbol
	 * 	@param stretchHeight
	 * 	@param base
	 * 	@return the operator view
	 * 
	 */
	protected WmiMathOperatorView constructMathOperatorView(String symbol, int stretchHeight, WmiPositionedView base) throws WmiNoReadAccessException {
		WmiMathTokenModel operator = null;
		WmiMathOperatorView opView = null;
		WmiMathDocumentView docView = base.getDocumentView();

		WmiMathDocumentModel docModel = docView.getModel().getDocument();

		// The context comes from the base view's leftmost leaf model, with italic turned off.
		WmiMathContext context = manufactureContext(base);

		operator = WmiMathFactory.createMathOperatorToken(docModel, symbol, context);
		opView = new WmiMathOperatorView(operator, docView);
		// must set the default values back to the correct height and stretch height
		opView.setHeight(stretchHeight);
		// Height and stretch height are both set to the same value, so a stretch height of zero
		// also gives a height of zero here.
		opView.setStretchHeight(stretchHeight);

		return opView;
	}

	protected WmiMathContext manufactureContext(WmiView view) throws WmiNoReadAccessException {
		WmiModel model;
		WmiMathContext context = null;

		model = view.getModel();
		// Descends through first children until it reaches a leaf or an empty composite, whose
		// attributes are then copied.
		while (model instanceof WmiCompositeModel && ((WmiCompositeModel) model).getChildCount() > 0) {
			model = ((WmiCompositeModel) model).getChild(0);
		}

		WmiAttributeSet attrs = model.getAttributes();
		WmiMathAttributeSet mattr = new WmiMathAttributeSet();
		mattr.addAttributes(attrs);
		// Italic is forced off so operator names and brackets are upright whatever the source
		// style.
		mattr.addAttribute("italic", "false");
		context = new WmiMathContext(mattr);
		return context;
	}

	/**
	 * 	This method takes in a <code>WmiSpecialFunctionList</code> object, which is a container for all of the views
	 * 	that represent the breaking down of the special function into its respective parts, and adds them
	 * 	to the target, starting new rows where they do not fit.
	 * 
	 * 	@param views
	 * 	@param target
	 * 	@param forceSet
	 * 	@param widthHint
	 * 	@param forceLine
	 * 
	 */
	protected void addViewsToTarget(WmiSpecialFunctionList views, WmiLinebrokenView target, WmiForceBreakSet forceSet, int widthHint, boolean forceLine) throws WmiNoReadAccessException {
		// A null list, or null entries in it, are skipped.
		if (views != null) {
			for (int i = 0; i < views.size(); i++) {
				if (views.getView(i) != null) {
					// if the view was created during this process, then
					// it does need to be layed out.
					if (views.isCreatedHere(i)) {
						// Only views made by the breaker are laid out here; reused views keep
						// their existing layout.
						views.getView(i).layoutView();
					}
					if (keepOnLine(target, views.getView(i), forceSet, widthHint)) {
						addChild(target, views.getView(i));
					} else {
						// A new row is started before a created operator or a leaf. An existing
						// composite that does not fit is passed on without a new row, so it can
						// break within the current row.
						if (views.isCreatedHere(i) || !(views.getView(i) instanceof WmiCompositeView)) {
							finishCurrentRow(target, forceSet);
							createNewRow(target);
						}
						nextLinebreak(target, views.getView(i), forceSet, widthHint, true);
					}
				}
			}
		}
	}

	/**
	 * 	This class tracks whether an element was generated during
	 * 	line breaking.
	 *
	 */
	private final static class WmiSpecialFunctionElementWrapper {
		private WmiPositionedView view;
		private boolean createdHere;

		/**
		 * 	Instantiates a new function list element wrapper.
		 * 
		 * 	@param view
		 * 	@param createdHere
		 */
		private WmiSpecialFunctionElementWrapper(WmiPositionedView view, boolean createdHere) {
			this.view = view;
			this.createdHere = createdHere;
		}

		/**
		 * 	Determines whether a view was created during this
		 * 	line breaking process.
		 * 
		 * 	@return whether this view needs layout
		 */
		private boolean isCreatedHere() {
			return this.createdHere;
		}

		/**
		 * 	Gets the view in question.
		 * 
		 * 	@return the positioned view
		 */
		private WmiPositionedView getView() {
			return this.view;
		}

		/**
		 * 	Provides a string representation of this content tracking entity.
		 * 
		 * 	@return a string representation of the contents of the list
		 */
		@Override
		public String toString() {
			return "{" + this.view + "|" + this.createdHere + "}";
		}
	}

	/**
	 * 	Contains the list of views that should appear as part of the line breaker's output.
	 * 	Beyond that, it provides the logic for tracking views in a list that preserves the
	 * 	ordering. 
	 *
	 */
	protected static class WmiSpecialFunctionList {
		/**
		 * Entries keep insertion order, which is the left-to-right order on the line.
		 */
		private Vector data = new Vector();

		/**
		 * 	Adds a view to the list.
		 * 
		 * 	@param view
		 * 	@param createdHere
		 */
		public void add(WmiPositionedView view, boolean createdHere) {
			// Every element goes in through here wrapped, so getView and isCreatedHere fall back
			// to null and false only for a foreign element.
			this.data.addElement(new WmiSpecialFunctionElementWrapper(view, createdHere));
		}

		/**
		 * 	Removes a view from the list at the given index.
		 * 
		 * 	@param index
		 */
		public void remove(int index) {
			this.data.removeElementAt(index);
		}

		/**
		 * 	Deletes all content in the list.
		 * 
		 */
		public void clear() {
			this.data.clear();
		}

		/**
		 * 	Gets a view by index
		 * 
		 * 	@param index
		 * 	@return the desired view
		 */
		public WmiPositionedView getView(int index) {
			if (this.data.elementAt(index) instanceof WmiSpecialFunctionElementWrapper) {
				WmiSpecialFunctionElementWrapper element = (WmiSpecialFunctionElementWrapper) this.data.elementAt(index);
				return element.getView();
			} else {
				return null;
			}
		}

		/**
		 * 	Determines whether a view was created for the purpose of
		 * 	this line breaker or if it was separated normally.
		 * 
		 * 	@param index
		 * 	@return whether the view was created here
		 */
		public boolean isCreatedHere(int index) {
			if (this.data.elementAt(index) instanceof WmiSpecialFunctionElementWrapper) {
				WmiSpecialFunctionElementWrapper element = (WmiSpecialFunctionElementWrapper) this.data.elementAt(index);
				return element.isCreatedHere();
			} else {
				return false;
			}
		}

		/**
		 * 	Gets the size of this list.
		 * 
		 * 	@return the number of elements of stored content
		 */
		public int size() {
			return this.data.size();
		}
	}
}
