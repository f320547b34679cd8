/*
 * Turns a limit call, whose arguments are the function, an equation var = point and an optional
 * direction name, into a displayed row: a lim operator with var → point written under it, a fixed
 * space, then the function. shouldBeUsed first accepts or rejects the call's shape.
 * createSpecialFunctionModel then builds the row and attaches the shared WmiLimitSemantics
 * instance, which turns an edited row back into a limit call. Both directions depend on the same
 * child positions and operator strings declared here, so any layout change must be made in both.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;

public class WmiLimitBuilder extends WmiAbstractSpecialFunctionBuilder
{

    /**
     * Positions of the limit call's arguments: the function, then the equation, then the optional
     * direction name.
     */
    private static final int FUNCTION_INDEX = 0;
    private static final int EQN_INDEX = 1;
    private static final int DIRECTION_INDEX = 2;
    /**
     * Positions inside the equation argument: the variable on the left and the point on the right.
     */
    private static final int LHS_INDEX = 0;
    private static final int RHS_INDEX = 1;
    /**
     * Accepted argument counts are 2 without a direction and 3 with one; shouldBeUsed rejects any
     * other count.
     */
    private static final int LIMIT_SIZE = 2;
    private static final int LIMIT_WITH_DIRECTION_SIZE = 3;

    /**
     * Direction names are matched ignoring case when the model is built, and toDag writes them
     * back in this lower-case form.
     */
    private static final String DIRECTION_RIGHT = "right";
    private static final String DIRECTION_LEFT = "left";
    private static final String DIRECTION_REAL = "real";
    private static final String DIRECTION_COMPLEX = "complex";
    
    // Private operators used by the limit printer
    private static final String LIMIT_RIGHT_OPERATOR = "+";
    /**
     * Right and left are drawn as a superscript on the point, while real and complex follow the
     * point as a separate operator. toDag tells them apart by where it finds them and by these
     * exact strings.
     */
    private static final String LIMIT_LEFT_OPERATOR = "&uminus0;";
    private static final String LIMIT_REAL_OPERATOR = ", real";
    private static final String LIMIT_COMPLEX_OPERATOR = ", complex";    
    /**
     * The arrow placed between the variable and the point in the row under lim.
     */
    private static final String LIMIT_ARROW_OPERATOR = "\u2192";

    public static final String LIMIT_OPERATOR = "lim";
    /**
     * A single stateless semantics object shared by every limit model this builder creates.
     */
    private static final WmiMathSemantics LIMIT_SEMANTICS = new WmiLimitSemantics();

    /**
     * Values for the isInert argument of the constructor.
     */
    public static final boolean INERT = true;
    public static final boolean NONINERT = false;

    /**
     * When true, the lim token is passed to inertize before it is placed; the value is fixed at
     * construction.
     */
    private boolean isInert;

    /**
     * Defaults to the non-inert form.
     */
    public WmiLimitBuilder()
    {
        this(false);
    }

    public WmiLimitBuilder(boolean isInert)
    {
        this.isInert = isInert;
    }

    /**
     * Builds the under row from the variable, the arrow and the point, chooses how to show the
     * direction, brackets the function when its precedence requires it, and returns the
     * three-child row. When the point's type is above 19 it returns null and sets no semantics.
     * Example: limit(f(x), x = 0, right) gives lim with x → 0 and a superscript + on the 0 beneath
     * it, then a 0.4em space, then f(x).
     */
    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel document, String name, Dag args, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        WmiMathModel function = null;

        Dag eqnDag = args.getChild(EQN_INDEX);
        Dag variableDag = eqnDag.getChild(LHS_INDEX);
        Dag atDag = eqnDag.getChild(RHS_INDEX);

        // Skip if the "at" argument is an equation (type 20) or a later dag type.
        if (atDag.getType() <= 19) {
            // Create the limit:  lim[var \u2192 at]
            WmiMathModel variableModel = WmiMathFactory.createMath(document, variableDag, context);
            WmiMathModel atModel = WmiMathFactory.createMath(document, atDag, context);

            WmiMathModel directionModel = null;
            boolean appendDirectionModel = false;

            // A direction is read only when exactly three arguments are present. A name other than
            // the four known ones leaves directionModel null, so the point is drawn plain and the
            // direction is not shown.
            if (args.getLength() == LIMIT_WITH_DIRECTION_SIZE) {
                String directionName = args.getChild(DIRECTION_INDEX).getData();
                
                if (directionName != null) {
                    // Only right and left set appendDirectionModel, which selects the superscript
                    // form below; real and complex leave it false and are appended after the
                    // point.
                    if (directionName.equalsIgnoreCase(DIRECTION_RIGHT)) {
                        directionModel = WmiMathFactory.createMathOperatorToken(document, LIMIT_RIGHT_OPERATOR, context);
                        appendDirectionModel = true;
		            }
		            else if (directionName.equalsIgnoreCase(DIRECTION_LEFT)) {		        
		                directionModel = WmiMathFactory.createMathOperatorToken(document, LIMIT_LEFT_OPERATOR, context);
			            appendDirectionModel = true;
		            }
		            else if (directionName.equalsIgnoreCase(DIRECTION_REAL)) {
                        directionModel = WmiMathFactory.createMathOperatorToken(document, LIMIT_REAL_OPERATOR, context);
		            }
		            else if (directionName.equalsIgnoreCase(DIRECTION_COMPLEX)) {
                        directionModel = WmiMathFactory.createMathOperatorToken(document, LIMIT_COMPLEX_OPERATOR, context);
		            }		            
		        }
            }
                  
            WmiInlineMathModel underLimit = new WmiInlineMathModel(document);
            underLimit.appendChild(variableModel);
            underLimit.appendChild(WmiMathFactory.createMathOperatorToken(document, LIMIT_ARROW_OPERATOR, context));
            
            if (directionModel == null) {
                underLimit.appendChild(atModel);
            }
            else {            
                if (appendDirectionModel) {
                    WmiMathModel[] superscriptArgs = new WmiMathModel[] {atModel, directionModel};
                    WmiSuperscriptModel superscriptModel = new WmiSuperscriptModel(document, superscriptArgs, context);
                    // Both models are given the superscript as their parent, since the
                    // superscript, not the under row, now holds them.
                    atModel.setParent(superscriptModel);
                    directionModel.setParent(superscriptModel);
                    underLimit.appendChild(superscriptModel);
                }
                else {
                    // Real and complex stay on the baseline, so the row becomes var, arrow, point,
                    // option, which puts the option at index 3 where toDag looks for it.
                    underLimit.appendChild(atModel);
                    underLimit.appendChild(directionModel);
                }
            }

            WmiMathTokenModel limit = WmiMathFactory.createMathOperatorToken(document, LIMIT_OPERATOR, context);
            if (isInert) {
                inertize((WmiMathOperatorModel)limit);
            }
            // lim is the base and the under row the script below it, which is the layout
            // WmiLimitSemantics reads back through child index 1.
            WmiUnderModel limitModel = new WmiUnderModel(document, limit, underLimit, context);
            limitModel.addAttribute(WmiUnderModel.WmiUnderAttributeSet.ACCENT_KEY, Boolean.FALSE);

            WmiMathModel functionModel = WmiMathFactory.createMath(document, args.getChild(FUNCTION_INDEX), context);
            // Whether brackets are needed is decided by areBracketsRequired, which compares the
            // function dag with the limit precedence under the greater-or-equal rule.
            if (WmiPrecedenceRules.areBracketsRequired(args.getChild(FUNCTION_INDEX), MapleNumbers.LIMIT_PRECEDENCE, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
                functionModel = WmiMathFactory.addBrackets(functionModel, context);
            }

            // The child order is fixed: the under model at 0, the space at 1 and the function at
            // 2, the indices WmiLimitSemantics relies on.
            WmiMathModel[] childList = new WmiMathModel[3];
            childList[0] = limitModel;
            childList[1] = new WmiMathSpaceModel(document);
            childList[1].addAttribute("width", "0.4em");
            childList[2] = functionModel;

            function = new WmiInlineMathModel(document, childList);
        }
        
        if (function != null) {
            // Attaching the semantics makes WmiLimitSemantics.toDag the converter for this row.
            function.setSemantics(LIMIT_SEMANTICS);
        }

        return function;
    }

    /**
     * Accepts a call only if the superclass does, its argument sequence at child 1 has 2 or 3
     * members, and the second member is an equation. For example, limit(f, x = 0) passes but
     * limit(f, x) fails.
     */
    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context)
    {
        boolean shouldBeUsed = super.shouldBeUsed(dag, context);

        Dag argsDag = dag.getChild(1);
        int length = argsDag.getLength();
        if (shouldBeUsed && argsDag != null && length >= LIMIT_SIZE && length <= LIMIT_WITH_DIRECTION_SIZE && argsDag.getChild(1).getType() == MapleNumbers.EQUATION_CASE) {
            return true;
        }

        return false;
    }

    /**
     * Reads a row built above back into a limit call by walking the fixed child positions. Any
     * shape it does not recognise leaves the result null, which is then passed to handleNullDag.
     */
    private static class WmiLimitSemantics implements WmiMathSemantics
    {

        /**
         * The function sits at index 2 because the space takes index 1. Index 1 of the under model
         * is the row below lim.
         */
        private static final int UNDER_MODEL_INDEX = 0;
        private static final int FUNCTION_MODEL_INDEX = 2;
        private static final int INLINE_MODEL_INDEX_IN_UNDER_MODEL = 1;
        /**
         * Within the under row the arrow sits at index 1, between the variable and the point, and
         * a real or complex option follows at index 3.
         */
        private static final int VARIABLE_MODEL_INDEX_IN_INLINE_MODEL = 0;
        private static final int POINT_MODEL_INDEX_IN_INLINE_MODEL = 2;
        private static final int OPTION_MODEL_INDEX_IN_INLINE_MODEL = 3;

        @Override
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException
        {
            Dag func = null;

            if (model != null && model.isComposite()) {
                WmiCompositeModel composite = (WmiCompositeModel)model;
                WmiMathModel functionModel = (WmiMathModel)composite.getChild(FUNCTION_MODEL_INDEX);
                // The input placeholder a mutable row puts in front of the space moves the space
                // and the function on by one.
                if (functionModel instanceof WmiMathSpaceModel) functionModel = (WmiMathModel)composite.getChild(FUNCTION_MODEL_INDEX + 1);
                WmiModel child = composite.getChild(UNDER_MODEL_INDEX);
                if (child != null && child.isComposite() && functionModel != null) {
                    child = ((WmiCompositeModel)child).getChild(INLINE_MODEL_INDEX_IN_UNDER_MODEL);
                    if (child != null && child.isComposite()) {
                        WmiCompositeModel inlineModel = (WmiCompositeModel)child;
                        Dag functionDag = functionModel.toDag();

                        Dag[] eqnChildren = new Dag[2];
                        WmiMathModel variableModel = (WmiMathModel)inlineModel.getChild(VARIABLE_MODEL_INDEX_IN_INLINE_MODEL);
                        WmiMathModel atModel = (WmiMathModel)inlineModel.getChild(POINT_MODEL_INDEX_IN_INLINE_MODEL);
                        // A right or left direction is drawn as a superscript on the point.
                        Dag pointDirection = null;
                        if (atModel instanceof WmiSuperscriptModel) {
                            WmiModel script = ((WmiCompositeModel)atModel).getChild(1);
                            // The left operator's text is the minus sign; its semantic label keeps the entity.
                            if (script instanceof WmiMathOperatorModel) {
                                String scriptText = ((WmiMathOperatorModel)script).getSemanticLabel();
                                if (LIMIT_RIGHT_OPERATOR.equals(scriptText)) {
                                    pointDirection = Dag.createDag(MapleNumbers.NAME_CASE, null, DIRECTION_RIGHT, false);
                                }
                                else if (LIMIT_LEFT_OPERATOR.equals(scriptText)) {
                                    pointDirection = Dag.createDag(MapleNumbers.NAME_CASE, null, DIRECTION_LEFT, false);
                                }
                                // Only a recognised script unwraps the superscript to its base. A
                                // superscript with any other script, such as a^2, is kept whole
                                // and converted as the point.
                                if (pointDirection != null) {
                                    atModel = (WmiMathModel)((WmiCompositeModel)atModel).getChild(0);
                                }
                            }
                        }

                        if (variableModel != null && atModel != null) {
                            eqnChildren[0] = variableModel.toDag();
                            eqnChildren[1] = atModel.toDag();
                            // The equation is rebuilt from the two sides; for example, variable x
                            // and point 0 give x = 0.
                            Dag eqnDag = Dag.createDag(MapleNumbers.EQUATION_CASE, eqnChildren, null, false);

                            // A fourth child of the under row is the real or complex option,
                            // which follows the point, or the input placeholder after the point.
                            if (inlineModel.getChild(OPTION_MODEL_INDEX_IN_INLINE_MODEL) != null) {
                                child = inlineModel.getChild(OPTION_MODEL_INDEX_IN_INLINE_MODEL);
                                if (child instanceof WmiTextModel) {
                                    String operatorText = ((WmiTextModel)child).getText();
                                    Dag directionName = null;
                                    
                                    // The option text is compared with all four operator strings.
                                    // A match here wins over a direction found on a superscript,
                                    // because func is then no longer null.
                                    if (LIMIT_REAL_OPERATOR.equals(operatorText)) {
                                        directionName = Dag.createDag(MapleNumbers.NAME_CASE, null, DIRECTION_REAL, false);
                                    }
                                    if (LIMIT_COMPLEX_OPERATOR.equals(operatorText)) {
                                        directionName = Dag.createDag(MapleNumbers.NAME_CASE, null, DIRECTION_COMPLEX, false);
                                    }                                    
                                    if (LIMIT_RIGHT_OPERATOR.equals(operatorText)) {
                                        directionName = Dag.createDag(MapleNumbers.NAME_CASE, null, DIRECTION_RIGHT, false);
                                    }
                                    if (LIMIT_LEFT_OPERATOR.equals(operatorText)) {
                                        directionName = Dag.createDag(MapleNumbers.NAME_CASE, null, DIRECTION_LEFT, false);
                                    }
                                    
                                    // Text that matches none of the strings leaves func null, so
                                    // the checks below still apply.
                                    if (directionName != null) {
                                        func = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.LIMIT_FUNC_NAME, functionDag, eqnDag, directionName);
                                    }
                                }
                            }
                            // Example: x → 0 with a superscript + and no option child gives
                            // limit(f, x = 0, right).
                            if (func == null && pointDirection != null) {
                                func = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.LIMIT_FUNC_NAME, functionDag, eqnDag, pointDirection);
                            }
                            // Reached when there is no direction, option child or recognised option
                            // text; the result is limit(f, var = at).
                            if (func == null) {
                                func = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.LIMIT_FUNC_NAME, functionDag, eqnDag);
                            }
                        }
                    }
                }
            }

            // A null result is replaced by whatever handleNullDag derives from the model.
            func = WmiSemanticDagUtil.handleNullDag(func, model);

            return func;
        }

    }

}
