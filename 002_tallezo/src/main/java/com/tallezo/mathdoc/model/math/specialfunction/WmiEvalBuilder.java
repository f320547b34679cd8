package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiMathPhantomModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;
import com.tallezo.mathdoc.model.math.WmiMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

/**
 * Shows an evaluation call as the function, a vertical bar and the evaluation points set lower
 * than the function. isInert only changes how the bar token is marked.
 */
public class WmiEvalBuilder extends WmiAbstractSpecialFunctionBuilder {

    /**
     * Indices into argParent: child 0 is the function and child 1 holds the evaluation points.
     */
    private static final int FUNCTION_DAG_INDEX = 0;

    private static final int EVAL_POINT_DAG_INDEX = 1;

    public static final boolean INERT = true;

    public static final boolean NONINERT = false;

    private boolean isInert;

    private static final WmiMathSemantics EVAL_SEMANTICS = new WmiEvalSemantics();

    /**
     * Default constructor - creates a non-inert evaluation special function.
     */
    public WmiEvalBuilder() {
        this(NONINERT);
    }

    /**
     * Instantiates the eval builder either as an inert or non-inert evaluation
     * expression.
     *
     * @param state -
     *            either INERT or NONINERT signalling whether the instantiated
     *            evaluation function should be inert or not.
     */
    public WmiEvalBuilder(boolean state) {
        this.isInert = state;
    }

    /**
     * Creates the evaluation template: the function, a vertical evaluation
     * bar, and the evaluation points below the bar.
     */
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException {
        WmiMathModel model = null;

        Dag function = argParent.getChild(FUNCTION_DAG_INDEX);
        Dag eqArg = argParent.getChild(EVAL_POINT_DAG_INDEX);

        Dag[] eqns = null;
        // A type 36 argument may hold its children directly or inside a type 29 first child. In
        // the second case that child is scanned instead.
        if (eqArg.getType() == MapleNumbers.SET_CASE) {
            Dag listContainer = eqArg;
            Dag firstSetChild = eqArg.getChild(0);

            if (firstSetChild != null && firstSetChild.getType() == MapleNumbers.EXPSEQ_CASE) {
                listContainer = firstSetChild;
            }

            // Find how many of the child dags are actually equations...
            int numChildEqDags = 0;
            int length = listContainer.getLength();
            // This second pass fills an array sized by the first one, so the type 20 children are
            // kept in order with no gaps, and all other kinds are dropped.
            for (int i = 0; i < length; i++) {
                if (listContainer.getChild(i).getType() == MapleNumbers.EQUATION_CASE) {
                    numChildEqDags++;
                }
            }

            // Collect all of the child dags that are equations (and ignore any
            // others)
            eqns = new Dag[numChildEqDags];
            int index = 0;
            for (int i = 0; i < length; i++) {
                Dag child = listContainer.getChild(i);
                if (child.getType() == MapleNumbers.EQUATION_CASE) {
                    eqns[index] = child;
                    index++;
                }
            }
        }
        else if (eqArg.getType() == MapleNumbers.EQUATION_CASE) {
            eqns = new Dag[1];
            eqns[0] = eqArg;
        }

        // eqns is null when the second argument is neither type 36 nor type 20, and empty when it
        // has no type 20 children. Both cases return null, even though shouldBeUsed accepted the
        // call.
        if (eqns != null && eqns.length > 0) {
            // Create the evaluation point line (second line after the
            // big evaluation bar, like x = c, y = d, etc.)
            WmiInlineMathModel varLine = createPointLine(doc, eqns, context);
            
            // create the function section (first line, along with the phantom box)
            WmiMathModel functionModel = WmiMathFactory.createMath(doc, function, context);
            if (WmiPrecedenceRules.areBracketsRequired(DagBuilder.getPrecedence(function), 3, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
                functionModel = WmiMathFactory.addBrackets(functionModel, context);
            }
            
            // create the main, vertical, evaluation bar (|) 
            WmiMathTokenModel evalBar = WmiMathFactory.createMathOperatorToken(doc, "&verbar;", context);
            if (isInert) {
                // The cast relies on createMathOperatorToken returning a WmiMathOperatorModel.
                inertize((WmiMathOperatorModel)evalBar);
            }

            // create the top part of the evaluation bar
            WmiMathPhantomModel leftSpacer = new WmiMathPhantomModel(doc, createPointLine(doc, eqns, context));
            leftSpacer.addAttribute("constraints", "height-only");
            WmiMathModel over = new WmiFractionModel(doc, functionModel, leftSpacer, context);
            over.addAttribute("linethickness", "0");
            
            // create the bottom part of the evaluation bar
            functionModel = WmiMathFactory.createMath(doc, function, context);
            if (WmiPrecedenceRules.areBracketsRequired(DagBuilder.getPrecedence(function), 3, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
                functionModel = WmiMathFactory.addBrackets(functionModel, context);
            }
            WmiMathPhantomModel rightSpacer = new WmiMathPhantomModel(doc, functionModel);
            rightSpacer.addAttribute("constraints", "height-only");
            WmiMathModel under = new WmiFractionModel(doc, rightSpacer, varLine, context);
            under.addAttribute("linethickness", "0");
            
            // Create a space between the function part and the evaluation bar,
            // and between the bar and the evaluation points.
            WmiMathModel[] inlineKids = new WmiMathModel[5];
            inlineKids[0] = over;
            inlineKids[1] = new WmiMathSpaceModel(doc);
            inlineKids[1].addAttribute("width", "0.3 em");
            inlineKids[2] = evalBar;
            inlineKids[3] = new WmiMathSpaceModel(doc);
            inlineKids[3].addAttribute("width", "0.1 em");
            inlineKids[4] = under;
            model = new WmiInlineMathModel(doc, inlineKids);

            model.setSemantics(EVAL_SEMANTICS);
            return model;
        }
        else {
            // No evaluation equations were found in the dag, so no template
            // is created.
            return null;
        }
    }

    /**
     * Builds the evaluation point line; each call makes a new one, as a model has one parent.
     */
    private WmiInlineMathModel createPointLine(WmiMathDocumentModel doc, Dag[] eqns, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException {
        // Points alternate with comma tokens, so 3 equations give 5 slots: eq, ",", eq, ",",
        // eq. The last one is placed after the loop so no trailing comma is added.
        WmiMathModel[] vars = new WmiMathModel[eqns.length * 2 - 1];
        for (int i = 0; i < eqns.length - 1; i++) {
            vars[i * 2] = WmiMathFactory.createMath(doc, eqns[i], context);
            vars[i * 2 + 1] = WmiMathFactory.createMathOperatorToken(doc, ",", context);
        }
        vars[vars.length - 1] = WmiMathFactory.createMath(doc, eqns[eqns.length - 1], context);
        return new WmiInlineMathModel(doc, vars);
    }

    /**
     * Ascertains whether a function dag's name matches the name of the current
     * special function. If so, then it can be translated into the special
     * function template.
     * 
     * @param dag
     *            The dag to test for use with this builder
     * @param context
     *            The context of the sub-expression model that would contain the
     *            special function template.
     * @return <code>true</code> if the builder should be used to create a
     *         model, <code>false</code> otherwise.
     */
    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        boolean shouldBeUsed = super.shouldBeUsed(dag, context);

        Dag args = dag.getChild(1);
        // Exactly two arguments are required, and the second must be type 36 or 20. A type 36
        // argument with no type 20 children still passes here but yields no model.
        if (shouldBeUsed && args != null && args.getLength() == 2 && (args.getChild(1).getType() == MapleNumbers.SET_CASE || args.getChild(1).getType() == MapleNumbers.EQUATION_CASE)) {
            return true;
        }
        return false;
    }

    public static class WmiEvalSemantics implements WmiMathSemantics {
        private static final int EVAL_ARG_FRAC_INDEX = 0;
        /**
         * These match inlineKids 0 and 4 in createSpecialFunctionModel.
         */
        private static final int EVAL_POINT_FRAC_INDEX = 4;
        /**
         * The function is the numerator of the top fraction, and the point line is the denominator
         * of the bottom one.
         */
        private static final int ARG_FRAC_ARG_INDEX = 0;
        private static final int POINT_FRAC_POINT_LIST_INDEX = 1;

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;
            // make sure this is an actual evaluation expression model
            if (model != null && model.isComposite()) {
                WmiCompositeModel comp = (WmiCompositeModel) model;

                WmiModel argFrac = comp.getChild(EVAL_ARG_FRAC_INDEX);
                WmiModel pointFrac = comp.getChild(EVAL_POINT_FRAC_INDEX);

                if (argFrac != null && argFrac.isComposite() && pointFrac != null && pointFrac.isComposite()) {
                    WmiMathModel arg = (WmiMathModel) ((WmiCompositeModel) argFrac).getChild(ARG_FRAC_ARG_INDEX);
                    WmiModel pointsModel = ((WmiCompositeModel) pointFrac).getChild(POINT_FRAC_POINT_LIST_INDEX);

                    if (pointsModel != null && pointsModel.isComposite() && arg != null) {
                        WmiCompositeModel points = (WmiCompositeModel) pointsModel;

                        // Points alternate with commas, so 5 children give 5 / 2 + 1 = 3 points.
                        int evalPoints = points.getChildCount() / 2 + 1;
                        Dag evalArgKids[] = new Dag[2];
                        Dag setArgKids[] = new Dag[evalPoints];

                        // Get the function expression (or nested function
                        // evaluation expression) out of the expression
                        // template.
                        evalArgKids[0] = arg.toDag();

                        // Crawl across the points list, and put their dags
                        // into an expression sequence that will be the argument
                        // to our eval function dag.
                        int j = 0;
                        // Only even positions are read, which skips the commas. j advances even
                        // for a null child, so that slot is left null.
                        for (int i = 0; i < points.getChildCount(); i += 2) {
                            WmiMathModel evalPoint = (WmiMathModel) points.getChild(i);
                            if (evalPoint != null) {
                                setArgKids[j] = evalPoint.toDag();
                            }

                            j++;
                        }

                        // Squirrel the evaluation points expression sequence
                        // into a set, and then create the function argument
                        // list from the function arg expression dag and the
                        // point set.
                        Dag expSeq = Dag.createDag(MapleNumbers.EXPSEQ_CASE, setArgKids, null, false);
                        evalArgKids[1] = Dag.createDag(MapleNumbers.SET_CASE, new Dag[] { expSeq }, null, false);

                        function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.EVAL_FUNC_NAME, evalArgKids);
                    }
                }
            }
            // function is still null here whenever the model did not have the expected layout.
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }
    }

}
