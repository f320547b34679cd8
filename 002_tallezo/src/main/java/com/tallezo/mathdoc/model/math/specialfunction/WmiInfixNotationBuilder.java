package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

import java.util.ArrayList;

/**
 * <p>
 * A special function builder that creates an infix notation expression based
 * on the specified operator, with a minimum and maximum number of operands.
 * </p>
 * 
 * <p>
 * Operands are surrounded with brackets when the precedence rules of this
 * builder require it.
 * </p>
 * 
 */
public class WmiInfixNotationBuilder extends WmiAbstractSpecialFunctionBuilder {

    public static final String INTERSECT_FUNCTION_NAME = "intersect"; //$NON-NLS-1$
    public static final String IN_FUNCTION_NAME = "in"; //$NON-NLS-1$
    public static final String MINUS_FUNCTION_NAME = "minus"; //$NON-NLS-1$
    public static final String UNION_FUNCTION_NAME = "union"; //$NON-NLS-1$
    public static final String SUBSET_FUNCTION_NAME = "subset"; //$NON-NLS-1$

    public static final String EXPR_SEQ_OPERATOR = "$"; //$NON-NLS-1$
    public static final String COMPOSITION_OPERATOR = "@"; //$NON-NLS-1$
    public static final String DOT_PRODUCT_OPERATOR = "."; //$NON-NLS-1$
    public static final String MOD_OPERATOR = "mod"; //$NON-NLS-1$
    public static final String ELEMENT_OF_OPERATOR = "\u2208"; //$NON-NLS-1$
    public static final String INTERSECT_OPERATOR = "\u2229"; //$NON-NLS-1$
    public static final String UNION_OPERATOR = "\u222a"; //$NON-NLS-1$
    public static final String SUBSET_OPERATOR = "\u2286"; //$NON-NLS-1$
    public static final String SET_MINUS_OPERATOR = "\u2216"; //$NON-NLS-1$

    public static final String PLUS_MINUS_NAME = "&+-"; //$NON-NLS-1$
    public static final String PLUS_MINUS_SEMANTICS = "&plusmn;"; //$NON-NLS-1$
    public static final String PLUS_MINUS_OPERATOR = "\u00b1"; //$NON-NLS-1$

    private int minArgumentSize;
    private int maxArgumentSize;
    private int precedence;
    private String opString;
    private boolean addMSpacePadding;
    private int precedenceRule;

    public WmiInfixNotationBuilder(String op, int minSize, int maxSize, boolean pad) {
        // Uses a default precedence of 2 for the bracketing check.
        this(op, 2, minSize, maxSize, pad);
    }

    public WmiInfixNotationBuilder(String op, int precedence, int minSize, int maxSize, boolean pad) {
        this.minArgumentSize = minSize;
        this.maxArgumentSize = maxSize;
        this.precedence = precedence;
        this.addMSpacePadding = pad;

        this.opString = op;
        // Rule 0 is the default; only the six-argument constructor sets another rule.
        this.precedenceRule = WmiPrecedenceRules.PRECEDENCE_RULE_GREATER;
    }

    public WmiInfixNotationBuilder(String op, int precedence, int minSize, int maxSize,
                                   boolean pad, int precedenceRule) {
        this(op, precedence, minSize, maxSize, pad);
        this.precedenceRule = precedenceRule;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException {
        int argLength = argParent.getLength();
        // Worked sizes for three operands: padded gives (3-1)*4+1 = 9 slots (operand, space, op,
        // space, operand, space, op, space, operand), and unpadded gives 3*2-1 = 5. With no
        // operands the size is negative and the allocation throws, so at least one operand is
        // required.
        int childLength = (this.addMSpacePadding ? ((argLength-1)*4)+1 : (argLength*2)-1);
        WmiMathModel[] infixKids = new WmiMathModel[childLength];

        int insertIndex = 0;
        boolean pad = this.addMSpacePadding;
        
        // The first operand has no leading operator. Each later operand is preceded by an
        // operator, and by spaces when padding is on, which matches the slot count above.
        Dag firstChild = argParent.getChild(0);
        infixKids[insertIndex++] = createAndBracketChild(doc, firstChild, context);
        
        for (int i = 1; i < argLength; i++) {
            
            Dag child = argParent.getChild(i);
            if (pad) {
                infixKids[insertIndex] = new WmiMathSpaceModel(doc);
                infixKids[insertIndex++].addAttribute("width", "0.5em"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Under procedure rules the function name itself is shown as the operator; otherwise
            // the builder's symbol is used.
            if (context.useProcRules()) {
                infixKids[insertIndex++] = WmiMathFactory.createMathOperatorToken(doc, funcName, context);
            } else {
                infixKids[insertIndex++] = WmiMathFactory.createMathOperatorToken(doc, this.opString, context);    
            }
            if (pad) {
                infixKids[insertIndex] = new WmiMathSpaceModel(doc);
                infixKids[insertIndex++].addAttribute("width", "0.5em"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            
            infixKids[insertIndex++] = createAndBracketChild(doc, child, context);
        }
        WmiInlineMathModel model = new WmiInlineMathModel(doc, infixKids);
        // The semantics keep funcName so that toDag can rebuild the call under that name.
        model.setSemantics(new WmiInfixNotationSemantics(funcName));
        return model;
    }

    /**
     * Creates a model based on a given child, adding brackets if necessary.
     * 
     * @param doc
     *            The model document to add the model to.
     * @param child
     *            The dag child to create the model for.
     * @param context
     *            The math context used to create the model.
     * @return A model that is accurate for a given child.
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    private WmiMathModel createAndBracketChild(WmiMathDocumentModel doc, Dag child, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	WmiMathModel model = WmiMathFactory.createMath(doc, child, context);

        // Brackets depend on this builder's precedence and rule, so the same child may be
        // bracketed by one builder and not by another.
        if (WmiPrecedenceRules.areBracketsRequired(child, this.precedence, this.precedenceRule)) {
            model = WmiMathFactory.addBrackets(model, context);
        }
        return model;
    }

    /**
     * Returns true as long as the dag has arguments and their number lies
     * between the minimum and maximum argument sizes.
     */
    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        // Child 1 of the dag holds the argument list. Without it the builder is never used.
        boolean useTemplate = (dag.getLength() > 1) && (dag.getChild(1) != null);
        Dag arguments = dag.getChild(1);
        int argLength = useTemplate ? arguments.getLength() : 0;
        if (!useTemplate || (argLength < this.minArgumentSize || argLength > this.maxArgumentSize)) {
            return false;
        }
        return true;
    }


    /**
     * An implementation of the WmiMathSemantics interface that returns the
     * appropriate semantics for an infix notation expression.
     */
    private class WmiInfixNotationSemantics implements WmiMathSemantics {

    	private final String functionName;

    	public WmiInfixNotationSemantics(String function) {
    		this.functionName = function;
    	}

        /**
         * Implements WmiMathSemantics.toDag().
         */
        @Override
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

        	Dag function = null;
            if (model != null && model.isComposite()) {
            	WmiCompositeModel composite = (WmiCompositeModel) model;

            	ArrayList args = new ArrayList();
            	for (int i = 0; i < composite.getChildCount(); i++) {
            		WmiMathModel arg = (WmiMathModel) composite.getChild(i);
            		// Only text children whose text equals opString or the function name are dropped as operators.
            		// Every other non-null child becomes an argument, in display order.
            		if (arg != null && !(arg instanceof WmiTextModel && (WmiInfixNotationBuilder.this.opString.equals(((WmiTextModel) arg).getText())
            				|| this.functionName.equals(((WmiTextModel) arg).getText())))) {
            			args.add(arg.toDag());
            		}
            	}

            	// If the argument count falls outside [min, max], function stays null and goes to
            	// handleNullDag together with the model.
            	if (args.size() <= maxArgumentSize && args.size() >= minArgumentSize) {
                	Dag name = WmiSemanticDagUtil.createName(this.functionName);

                	Dag[] argDags = (Dag[]) args.toArray(new Dag[0]);

                	function = WmiSemanticDagUtil.createFunction(name, argDags);
            	}
            }

            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }
    }
}
