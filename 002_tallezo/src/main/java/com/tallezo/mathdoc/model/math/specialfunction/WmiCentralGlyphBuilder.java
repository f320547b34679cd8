package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiUnderModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;

/**
 * Build the appropriate models for central operators, like sum and product.  Each
 * operator is object is made up
 * of a number of parts: 
 *         (X means required,
 *          O means optional)
 *      X- The central operator
 *      O- A lower bound
 *      O- An upper bound 
 *      X- The arguments to the function
 * The bounds are rendered under and over the central operator, which
 * is followed by a space and the arguments.
 */
abstract public class WmiCentralGlyphBuilder extends WmiAbstractSpecialFunctionBuilder {
    
    /**
     * These index the argument list: the summand or factor is child 0 and the range or free
     * variables are child 1.
     */
    private static final int FUNCTION_ARGUMENT_DAG_INDEX = 0;
    private static final int EVAL_ARGUMENT_DAG_INDEX = 1;
    
    private static final int LHS_DAG_INDEX = 0;
    private static final int RHS_DAG_INDEX = 1;
    
    private static final int FROM_DAG_INDEX = 0;
    private static final int TO_DAG_INDEX = 1;

    /**
     * An inert builder colours and tags only the central operator, through inertize in
     * buildCentralOperator.
     */
    public static final boolean INERT = true;
    public static final boolean NONINERT = false;
    
    private boolean isInert;
    
    public static class SumOperatorSemantics extends LargeOperatorSemantics{
        public SumOperatorSemantics(){}
        protected Dag getFunctionName(){return WmiSemanticDagUtil.SUM_FUNC_NAME;}
    }
    
    public WmiCentralGlyphBuilder(){
    	this(NONINERT);
    }
    public WmiCentralGlyphBuilder(boolean state){
        isInert = state;
    }
    
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName,
                                                   Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathModel model = new WmiInlineMathModel(doc);
        // The cast relies on WmiInlineMathModel being an array composite, so children can be
        // appended.
        WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel)model;
        WmiMathSpaceModel spacer = new WmiMathSpaceModel(doc);
        spacer.addAttribute("width", "5");
        // With one argument there are no bounds, and the function is shown without any precedence
        // check for brackets.
        if(argParent.getLength() == 1){
            // There is only one argument, so there are no bounds
            // to build.
            WmiMathModel center = buildCentralOperator(doc, context);
            WmiMathModel func = WmiMathFactory.createMath(doc, argParent.getChild(FUNCTION_ARGUMENT_DAG_INDEX), context);
            composite.appendChild(center);
            // LargeOperatorSemantics expects this order: operator at 0, spacer at 1, function at
            // 2.
            composite.appendChild(spacer);
            composite.appendChild(func);
        } else{
            // There are bounds, so we build under/overs
            // out of this.
            WmiMathModel underOver = buildUnderOver(doc, argParent, context);
            Dag funcDag = argParent.getChild(FUNCTION_ARGUMENT_DAG_INDEX);
            WmiMathModel functionModel = WmiMathFactory.createMath(doc, funcDag, context);
            functionModel = addBracketsIfRequired(funcDag, functionModel, context);
            composite.appendChild(underOver);
            composite.appendChild(spacer);
            composite.appendChild(functionModel);
        }
        // A null semantics leaves the model's default semantics in place.
        WmiMathSemantics semantics = getSemantics();
        if (semantics != null) {
            model.setSemantics(semantics);
        }
        return model;
    }

    private WmiMathModel addBracketsIfRequired(Dag funcDag, WmiMathModel funcModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The precedence comes from the subclass: 6 for sums, 4 for products, 20 by default.
        if (WmiPrecedenceRules.areBracketsRequired(funcDag, getPrecedence(), WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
            funcModel = WmiMathFactory.addBrackets(funcModel, context);
        }
        return funcModel;
    }

    /**
     * This varies depending upon the builder, since products are different
     * from sums
     *
     */
    protected int getPrecedence() {
        return MapleNumbers.DEFAULT_PRECEDENCE;        
    }
    /**
     * Given a dag, this checks if the correct number of arguments
     * are included and the arguments have a type that is valid for this
     * function.
     *
     */
    public boolean shouldBeUsed(Dag dag, WmiMathContext context){
        Dag eval;
        boolean useTemplate = super.shouldBeUsed(dag, context);
        if(useTemplate){
            Dag arguments = dag.getChild(ARGUMENT_DAG_INDEX);
            // An argument list with no entries or more than two keeps the value returned by super.
            if(arguments.getLength() > 0 && arguments.getLength() < 3){
                // It needs to have 1 or 2 args.
                if(arguments.getLength() == 1){
                    //There is only one argument.
                    useTemplate = true;
                } else{
                    // These params allow us to make sure that each of the 
                    // bounds is an integer type.
                    eval = arguments.getChild(EVAL_ARGUMENT_DAG_INDEX);
                    int evalType = eval.getType();
                    // The eval can be a variable with an evaluation range, or the
                    // free variables in the function.
                    if(evalType == MapleNumbers.EQUATION_CASE){
                        // When the right side is not type 35, useTemplate stays true.
                        // buildUnderOver then shows var = rhs beneath the operator with no upper
                        // bound.
                        Dag range = eval.getChild(RHS_DAG_INDEX);
                        if(range.getType() == MapleNumbers.RANGE_CASE){
                            // Since there is only one evaluation range, we still need to check if each of
                            // the bounds' types is an integer. We assume here that
                            // the bounds are either integers, symbols, or "anything".
                            // If these bounds were allowed to be expressions, then
                            // it would be harder to determine whether they were real,
                            // integer or complex.
                            useTemplate = (range.getChild(FROM_DAG_INDEX).getType() <= 19 && range.getChild(TO_DAG_INDEX).getType() <= 19);
                        }
                    } else if(evalType == MapleNumbers.NAME_CASE){
                        // The free variables are given as a Cons.
                        useTemplate = true;
                    } else{
                        // One of the arguments is not of the correct type. We can't
                        // use this builder.
                        useTemplate = false;
                    }
                }
            }
        }
        return useTemplate;
    }
    
    protected WmiMathModel buildCentralOperator(WmiMathDocumentModel doc, WmiMathContext context) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        WmiMathModel center = WmiMathFactory.createMathOperatorToken(doc, getOperatorString(), context);
        
        // Only the central operator is inertized. Bounds and arguments keep their normal style.
        if (isInert) {
            inertize((WmiMathOperatorModel)center);
        }
        
        return center;
    }

    protected WmiMathModel buildUnderOver(WmiMathDocumentModel doc, Dag argParent, WmiMathContext context) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        WmiMathModel model = null;
        WmiMathModel center = buildCentralOperator(doc, context);
        WmiMathModel under = null;
        WmiMathModel over = null;
        Dag eval = argParent.getChild(EVAL_ARGUMENT_DAG_INDEX);
        if(eval.getType() == MapleNumbers.EQUATION_CASE){
            Dag var = eval.getChild(LHS_DAG_INDEX);
            Dag rhs = eval.getChild(RHS_DAG_INDEX);
            // A type 35 right side supplies both a lower and an upper bound, giving an under-over.
            // Any other right side gives only an under part.
            if(rhs.getType() == MapleNumbers.RANGE_CASE){
                under = buildUnder(doc, var, rhs.getChild(FROM_DAG_INDEX), context);
                over = WmiMathFactory.createMath(doc, rhs.getChild(TO_DAG_INDEX), context);
                model = new WmiUnderOverModel(doc, center, under, over, context);
            } else{
                under = buildUnder(doc, var, rhs, context);
                model = new WmiUnderModel(doc, center, under, context);
            }
        } else if(eval.getType() == MapleNumbers.NAME_CASE){
            // The free-variable dag is rendered whole beneath the operator, with no "=".
            under = WmiMathFactory.createMath(doc, eval, context);
            model = new WmiUnderModel(doc, center, under, context);
        }
        return model;
    }
    
    /**
     * The layout is var, "=", value at children 0, 1 and 2. LargeOperatorSemantics reads the
     * identifier at 0 and the value at 2, so the order must be kept.
     */
    public WmiMathModel buildUnder(WmiMathDocumentModel doc, Dag var, Dag from, WmiMathContext context) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        WmiMathModel model = new WmiInlineMathModel(doc);
        WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel)model;
        WmiMathModel varMod = WmiMathFactory.createMath(doc, var, context);
        composite.appendChild(varMod);
        composite.appendChild(WmiMathFactory.createMathOperatorToken(doc, "=", context));
        WmiMathModel fromMod = WmiMathFactory.createMath(doc, from, context);
        composite.appendChild(fromMod);
        return model;
    }

    /**
     * getSemantics may return null. createSpecialFunctionModel then leaves the model's default
     * semantics unchanged.
     */
    protected abstract String getOperatorString();
    protected abstract WmiMathSemantics getSemantics();

    public static class SumBuilder extends WmiCentralGlyphBuilder {

    	public static final String SUM_SIGMA_OPERATOR = "&Sum;";
    	private static final WmiMathSemantics SUM_SEMANTICS = new SumOperatorSemantics();

    	public SumBuilder(){}
    	public SumBuilder(boolean state){super(state);}
    	
    	public String getOperatorString() {
    		return SUM_SIGMA_OPERATOR;
    	}

    	protected WmiMathSemantics getSemantics() {
    		return SUM_SEMANTICS;
    	}
    	
    	protected int getPrecedence() {
            return MapleNumbers.SUM_PRECEDENCE;
        }
    }
    
    public static class ProductBuilder extends WmiCentralGlyphBuilder {

    	public static final String PRODUCT_PI_OPERATOR = "&Product;";
    	private static final WmiMathSemantics PRODUCT_SEMANTICS = new ProductOperatorSemantics();

    	public ProductBuilder(){}
    	public ProductBuilder(boolean state){super(state);}
    	
    	public String getOperatorString() {
    		return PRODUCT_PI_OPERATOR;
    	}
    	protected WmiMathSemantics getSemantics() {
    		return PRODUCT_SEMANTICS;
    	}
    	
    	protected int getPrecedence() {
            return MapleNumbers.PROD_PRECEDENCE;
        }
    }
    
    private static abstract class LargeOperatorSemantics implements WmiMathSemantics {
        // There are three important indexes, corresponding to the
        // central operator, the function arguments and the ranges.
        private static final int LARGE_OP_OPERATOR_INDEX = 0;
        /**
         * The argument sits two places after the operator because a spacer is appended between
         * them.
         */
        private static final int LARGE_OP_ARGUMENT_INDEX = 2;
    
        /**
         * These assume the under-over keeps its children in constructor order: central operator,
         * under part, over part.
         */
        private static final int OVERUNDER_EQUALITY_INDEX = 1;
        private static final int OVERUNDER_UPPER_RANGE_INDEX = 2;
    
        // LexicalStructure of an underneath-equality.
        private static final int EQUALITY_IDENTIFIER_INDEX = 0;
        private static final int EQUALITY_VALUE_INDEX = 2;
    
        /**
         * The under model holds the central operator at 0 and the under part at 1.
         */
        private static final int UNDER_IDENTIFIER_INDEX = 1;
        
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;
            
            if (model != null && model.isComposite()) {
                WmiCompositeModel comp = (WmiCompositeModel)model;
            
                
                // Check to see if there is a space in either the operator or the 
                // argument position.  If so, offset the index to skip it.  We have
                // to check this on both sides of the under/over subtree.
                
                int operationOffset = 0;
            
                WmiMathModel temp = (WmiMathModel)comp.getChild(operationOffset + LARGE_OP_OPERATOR_INDEX);
                // Leading spaces and empty identifiers are skipped. For example, one leading space
                // puts the operator at child 1.
                while(temp instanceof WmiMathSpaceModel || WmiModelUtil.isEmptyIdentifierModel(temp)) {
                    operationOffset++;
                
                    temp = (WmiMathModel)comp.getChild(operationOffset + LARGE_OP_OPERATOR_INDEX);
                }
                
                // The argument offset starts from the operator offset, so skips before the
                // operator also shift the argument. With one leading space, the argument is read
                // from child 3.
                int argumentOffset = operationOffset;
            
                temp = (WmiMathModel)comp.getChild(argumentOffset + LARGE_OP_ARGUMENT_INDEX);
                while(temp instanceof WmiMathSpaceModel || WmiModelUtil.isEmptyIdentifierModel(temp)) {
                    argumentOffset++;
                
                    temp = (WmiMathModel)comp.getChild(argumentOffset + LARGE_OP_ARGUMENT_INDEX);
                }
                
                WmiMathModel operatorModel = (WmiMathModel)comp.getChild(LARGE_OP_OPERATOR_INDEX + operationOffset); 
                WmiMathModel argumentModel = (WmiMathModel)comp.getChild(LARGE_OP_ARGUMENT_INDEX + argumentOffset);

                // If either part is missing, function stays null and the handleNullDag fallback is
                // used.
                if (operatorModel != null && argumentModel != null) {
                    Dag argumentDag = argumentModel.toDag();
                    Dag rangeOrVarDag = null;
                    
                    WmiModelTag opTag = operatorModel.getTag();
                    // A bare operator token means there were no bounds, so the function is built
                    // with the argument only.
                    if (opTag != WmiModelTag.MATH_OPERATOR) {
                        // So there is an under-over-alike, now test for 
                        // what kind.
                        if (opTag == WmiModelTag.MATH_UNDER) {
                            rangeOrVarDag = createVarOrExprDag(operatorModel);
                        } else if (opTag == WmiModelTag.MATH_UNDER_OVER) {
                            rangeOrVarDag = createRangeDag(operatorModel);
                        }
                    }
                    
                    Dag functionName = getFunctionName();
                    if (rangeOrVarDag != null) {
                        function = WmiSemanticDagUtil.createFunction(functionName, argumentDag, rangeOrVarDag);
                    } else {
                        function = WmiSemanticDagUtil.createFunction(functionName, argumentDag);
                    }
                }
            }
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;        }

        private Dag createVarOrExprDag(WmiMathModel under) throws WmiNoReadAccessException {
            Dag answer = null;
            
            WmiCompositeModel comp = (WmiCompositeModel)under;
            WmiMathModel id = (WmiMathModel)comp.getChild(UNDER_IDENTIFIER_INDEX);
            if (id != null) {
                // A composite under part is taken as the var "=" value layout from buildUnder. Any
                // other model is converted whole.
                if (id.isComposite()) {
                    WmiCompositeModel compId = (WmiCompositeModel)id;
                    WmiMathModel identifier = (WmiMathModel)compId.getChild(EQUALITY_IDENTIFIER_INDEX);
                    WmiMathModel expr = (WmiMathModel)compId.getChild(EQUALITY_VALUE_INDEX);
                    if (identifier != null && expr != null) {
                        answer = WmiSemanticDagUtil.createEquation(identifier.toDag(), expr.toDag());
                    }
                } else { 
                    answer = id.toDag();
                }
            }        
            return answer;
        }
        private Dag createRangeDag(WmiMathModel overUnder) throws WmiNoReadAccessException {
            WmiCompositeModel compOverUnder = (WmiCompositeModel)overUnder; 
            WmiCompositeModel lowerRangeEquation = (WmiCompositeModel)compOverUnder.getChild(OVERUNDER_EQUALITY_INDEX);
            // These casts and reads have no null checks. They rely on the layout built by
            // buildUnderOver and buildUnder.
            WmiMathModel var = (WmiMathModel)lowerRangeEquation.getChild(EQUALITY_IDENTIFIER_INDEX);
            WmiMathModel lowerRange = (WmiMathModel)lowerRangeEquation.getChild(EQUALITY_VALUE_INDEX);
            WmiMathModel upperRange = (WmiMathModel)compOverUnder.getChild(OVERUNDER_UPPER_RANGE_INDEX);
                            
            Dag identifierDag = var.toDag();
            Dag[] rangeDagKids = new Dag[]{
                    lowerRange.toDag(),
                    upperRange.toDag()
            };
            // Both bound dags pass through fillNullDags before they are placed in the range.
            WmiSemanticDagUtil.fillNullDags(rangeDagKids);
            // This is the same dag type that shouldBeUsed and buildUnderOver split into lower and
            // upper bound. A sum with bounds therefore converts back to the shape it was built
            // from.
            Dag rangeDag = Dag.createDag(MapleNumbers.RANGE_CASE, rangeDagKids, null, false);
            return WmiSemanticDagUtil.createEquation(identifierDag, rangeDag);
        }
        protected abstract Dag getFunctionName();
    }
    
    private static class ProductOperatorSemantics extends LargeOperatorSemantics {
        protected Dag getFunctionName(){return WmiSemanticDagUtil.PRODUCT_FUNC_NAME;} 
    }

}
