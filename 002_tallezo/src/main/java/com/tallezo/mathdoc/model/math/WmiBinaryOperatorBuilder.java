package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;

public abstract class WmiBinaryOperatorBuilder implements WmiMathModelBuilder, WmiMathSemantics {

	private static final int LEFT_SIDE = 0;
	private static final int RIGHT_SIDE = 1;

	/**
	 * The Dag must have a left operand at child 0 and a right operand at child 1.
	 */
	public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// The term on the left side of the operator
		Dag dagA = dag.getChild(LEFT_SIDE);
		// The term on the right side of the operator
		Dag dagB = dag.getChild(RIGHT_SIDE);

		return createModel(dag, dagA, dagB, getOperator(context), docModel, context);
	}

	/**
	 * toDag reads back only the three-child layout. When addMSpacePadding is true the model has
	 * five children, and toDag then gets no operand Dag.
	 */
	public WmiMathModel createModel(Dag dag, Dag left, Dag right, String op, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Binary operator looks like this: 
		// [left operand][operator][right operand]
		WmiMathModel model = new WmiInlineMathModel(docModel);
		// The cast works because the model was just created as a WmiInlineMathModel here.
		WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel)model;

		// Add in the first term
		buildModelForTerm(dag, docModel, context, composite, left);
		// Handle m-space padding, if any
		if (addMSpacePadding(context)) {
			WmiModel space = new WmiMathSpaceModel(docModel);
			space.addAttribute("width", "0.5em");
			composite.appendChild(space);
		}
		// Add in the operator
		composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel, op, context));
		// Handle m-space padding, if any
		if (addMSpacePadding(context)) {
			WmiModel space = new WmiMathSpaceModel(docModel);
			space.addAttribute("width", "0.5em");
			composite.appendChild(space);
		}
		// Add in the second term
		buildModelForTerm(dag, docModel, context, composite, right);

		// Sets this builder as the semantics, so toDag on the model comes back to this class.
		model.setSemantics(this);
		return model;
	}

	
	/**
	 * Returns whether MathML m-space padding should be added on the left and the right of the operator.
	 * Most binary operators do not require additional padding, so the default is for this to return false.
	 * @param context
	 * @return
	 */
	protected boolean addMSpacePadding(WmiMathContext context) {
		return false;
	}

	/**
	 * Constructs the model for an individual operand term to the binary operation
	 * @param dag
	 * @param docModel
	 * @param context
	 * @param targetParent
	 * @param childDag
	 */
	protected void buildModelForTerm(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context, WmiAbstractArrayCompositeModel targetParent, Dag childDag) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		WmiMathModel childModel = WmiMathFactory.createMath(docModel, childDag, context);
		// Brackets go around an operand only when the precedence rule says the child would
		// otherwise bind wrongly inside this operator. The rule comes from getPrecedenceRule,
		// which subclasses may override.
		if (WmiPrecedenceRules.areBracketsRequired(childDag, dag, this.getPrecedenceRule())){
			childModel = WmiMathFactory.addBrackets(childModel, context);	
		}
		targetParent.appendChild(childModel);
	}
	
	protected abstract String getOperator(WmiMathContext context);

	protected int getOperationPrecedence(Dag dag) {
		return DagBuilder.getPrecedence(dag);
	}
	
	/**
	 * Get the precedence rule that should be used when determining if brackets are required around child nodes
	 * @return
	 */
	protected int getPrecedenceRule(){
		return WmiPrecedenceRules.PRECEDENCE_RULE_GREATER;
	}

	public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
		Dag dag = null;

		WmiCompositeModel composite = (WmiCompositeModel)model;
		// The input placeholders an updated row puts before and after its operands are no operands.
		int size = composite.getChildCount() - WmiModelUtil.getNumEmptyIdentifiers(composite);
		int first = WmiModelUtil.isEmptyIdentifierModel(composite.getChild(0)) ? 1 : 0;

		// See the expected basic layout in createModel above:
		// [left operand][operator][right operand]
		if (size == 3) {
			// Index 1 is the operator token and is skipped; only the operands become children.
			WmiMathModel left = (WmiMathModel)composite.getChild(first);
			WmiMathModel right = (WmiMathModel)composite.getChild(first + 2);
			Dag[] children = new Dag[2];
			children[LEFT_SIDE] = left.toDag();
			children[RIGHT_SIDE] = right.toDag();
			// Operand Dags may be null and are passed through fillNullDags before the node is
			// created.
			WmiSemanticDagUtil.fillNullDags(children);
			dag = Dag.createDag(getDagType(), children, null, false);
		}

		// Also covers a model whose child count is not 3, for which dag is still null here.
		dag = WmiSemanticDagUtil.handleNullDag(dag, model);
		
		return dag;
	}

	public abstract int getDagType();
}
