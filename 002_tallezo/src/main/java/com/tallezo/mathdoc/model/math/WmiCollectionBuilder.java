package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.specialfunction.WmiTableBuilder;

import java.util.ArrayList;

public abstract class WmiCollectionBuilder implements WmiMathModelBuilder, WmiMathSemantics {

	public static final String COMMA_OPERATOR = ",";
	public static final String LIST_BRACKET_LEFT = "[";
	public static final String LIST_BRACKET_RIGHT = "]";
	public static final String ARGS_BRACKET_LEFT = "(";
	public static final String ARGS_BRACKET_RIGHT = ")";
	public static final String SET_BRACKET_LEFT = "{";
	public static final String SET_BRACKET_RIGHT = "}";

	public WmiCollectionBuilder() {
		super();
	}

	public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiMathModel model = null;

        // check if the 'matrix' attribute has been set
        boolean isMatrix = false;
        // Only Dags of the list type, the value WmiListModelBuilder.getDagType returns, are
        // checked for the "matrix" attribute. A matrix also needs a non-null context.
        if (dag.getType() == MapleNumbers.LIST_CASE) {
    		Dag attributes = dag.getAttributes();
    		if (attributes != null) {
                String contents = attributes.getData();
                if (context != null && contents.equals("matrix")){
                    isMatrix = true;
                }
    		}
        }

        // if it is supposed to be a matrix, try to parse to turn it
        // into a table.
        if (isMatrix) {
        	// A null result means the data could not be laid out as a table, so the list layout
        	// below is used.
        	model = WmiTableBuilder.buildMatrix(docModel, dag, context);
        	if(model == null) {
        		isMatrix = false;
        	}
        }

        // if it isn't supposed to be a matrix, or we couldn't parse it
        // into a table, build a list model
        if(!isMatrix) {
        	model = new WmiInlineMathModel(docModel);
        	WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel)model;
			// Layout is item, comma, item, ..., so n items give 2n - 1 children, with no trailing
			// comma.
			int numberItems = dag.getLength();
			int lastItemIndex = numberItems - 1;
			// Once for everything in the List except the last item, which is handled separately below.
	        // this is to make sure that we don't add a "," at the end of the the Composite
			if (numberItems > 0) {
				// TOOD: handle the precedence of the different sub-expressions of
				// each of the items in the list, to see if brackets need to be added
				// so they don't run into other items
				for (int i=0; i<lastItemIndex; i++) {
		    		Dag childDag = dag.getChild(i);
		    		WmiMathModel childModel = WmiMathFactory.createMath(docModel, childDag, context);
		    		composite.appendChild(childModel);

					composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel, COMMA_OPERATOR, context));
				}

				// Now handle the case of the last item in the List. We don't add a
				// comma after this element
		    	WmiMathModel childModel = WmiMathFactory.createMath(docModel, dag.getChild(lastItemIndex), context);
	    		composite.appendChild(childModel);

			} else {
				// HACK: Empty Lists (and maybe Sets) are having their brackets fly off the screen. A work-around is to add
				// an empty Identifier Token inside the Composite.
				composite.appendChild(WmiMathFactory.createMathIdentifierToken(docModel, "", context));
			}

			// Semantics are set on the inner model and again on the bracketed wrapper, so both
			// convert back through this builder.
			model.setSemantics(this);

			// Bracketed collections get their brackets around them
	    	if (hasBrackets()) {
	    		model = WmiMathFactory.addBrackets(model, getLeftBracket(), getRightBracket(), context);
	    		model.setSemantics(this);
	    	}
        }

		return model;
	}

	public abstract String getLeftBracket();

	public abstract String getRightBracket();

	public abstract int getDagType();

	public boolean hasBrackets() {
		return true;
	}

	/**
	 * Tests if the specified model has brackets around it.
	 * @param model
	 * @return
	 */
	private boolean isBracketed(WmiMathModel model) throws WmiNoReadAccessException {
		boolean bracketed = false;
		if(hasBrackets()) {
			WmiCompositeModel composite = (WmiCompositeModel)model;
			int size = composite.getChildCount();
			WmiModel firstChild = composite.getChild(0);
			WmiModel lastChild = composite.getChild(size - 1);
			if (firstChild instanceof WmiMathOperatorModel && lastChild instanceof WmiMathOperatorModel) {
				WmiMathOperatorModel firstOp = (WmiMathOperatorModel)firstChild;
				WmiMathOperatorModel lastOp = (WmiMathOperatorModel)lastChild; 
				String firstChar = firstOp.getText();
				String lastChar = lastOp.getText();
				if (firstChar.equals(getLeftBracket()) &&
										 lastChar.equals(getRightBracket())) {
					bracketed = true;
				}
			}
		}
		return bracketed;
	}

	public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
		WmiCompositeModel composite = (WmiCompositeModel)model;
		int size = composite.getChildCount();
		int i;
		// Starting at 1 skips the opening bracket. The closing bracket is not skipped by the loop.
		if (isBracketed(model)) {
			i = 1;
		}
		else {
			i = 0;
		}
		ArrayList childList = new ArrayList();
		for (; i < size; i++) {
			WmiModel kid = composite.getChild(i);
			WmiMathModel child = (WmiMathModel)kid;
			boolean addChild = true;
			if(WmiModelUtil.isEmptyIdentifierModel(child)){
				addChild = false;
			}
			if (child instanceof WmiMathOperatorModel) {
				// Commas are expected inside of these models, so skip them
				if(((WmiMathOperatorModel) child).getContents().trim().equals(",")){
					addChild = false;
				}
			}

			if(addChild){
				childList.add(child.toDag());
			}
		}

		Dag[] children = (Dag[]) childList.toArray(new Dag[0]);
		WmiSemanticDagUtil.fillNullDags(children);
		// For a bracketed wrapper of opening bracket, inner model and closing bracket, the loop
		// collects the inner model's Dag and the closing bracket's Dag. The first, the inner
		// collection, is returned; so is the one child of a fenced wrapper, which holds its
		// brackets as attributes.
		if (children.length == 2 && isBracketed(model) || children.length == 1 && model instanceof WmiMathFencedModel) {
			return children[0];
		}

		return Dag.createDag(getDagType(), children, null, false);
	}

	public static class WmiSetModelBuilder extends WmiCollectionBuilder {

		protected static final String LINEBREAK_CONTEXT_NAME = "set";

		public String getLeftBracket() {
			return SET_BRACKET_LEFT;
		}

		public String getRightBracket() {
			return SET_BRACKET_RIGHT;
		}

		public int getDagType() {
			return MapleNumbers.SET_CASE;
		}
	}

	public static class WmiListModelBuilder extends WmiCollectionBuilder {

		protected static final String LINEBREAK_CONTEXT_NAME = "list";

		public String getLeftBracket() {
			return LIST_BRACKET_LEFT;
		}

		public String getRightBracket() {
			return LIST_BRACKET_RIGHT;
		}

		public int getDagType() {
			return MapleNumbers.LIST_CASE;
		}
	}

	/**
	 * Shares the list Dag type; only the bracket characters differ.
	 */
	public static class WmiArgsModelBuilder extends WmiListModelBuilder {

		public String getLeftBracket() {
			return ARGS_BRACKET_LEFT;
		}

		public String getRightBracket() {
			return ARGS_BRACKET_RIGHT;
		}

	}

	public static class WmiExpSequenceModelBuilder extends WmiCollectionBuilder {

		protected static final String LINEBREAK_CONTEXT_NAME = "expseq";

		/**
		 * With no brackets, the null bracket strings are never used: addBrackets is skipped and
		 * isBracketed returns false.
		 */
		public boolean hasBrackets() {
			return false;
		}

		public String getLeftBracket() {
			return null;
		}

		public String getRightBracket() {
			return null;
		}

		public int getDagType() {
			return MapleNumbers.EXPSEQ_CASE;
		}
	}
}
