package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.BranchDag;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.PowerDagFactory;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

/**
 * A special function builder for the series function. It converts
 * <code>series(f, x, n)</code> into <code>f + O(x^n)</code>.
 * 
 */
public class WmiFunctionSeriesBuilder extends WmiAbstractSpecialFunctionBuilder {

    /**
     * Positions of f, x and n in series(f, x, n).
     */
    private static final int SUM_INDEX = 0;

    private static final int BASE_INDEX = 1;

    private static final int POWER_INDEX = 2;

    private static final String BIG_O_OPERATOR = "O";

    private static final WmiMathSemantics SERIES_SEMANTICS = new WmiFunctionSeriesSemantics();

    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException {
        WmiMathModel model = null;

        Dag sum = argParent.getChild(SUM_INDEX);
        Dag base = argParent.getChild(BASE_INDEX);
        Dag power = argParent.getChild(POWER_INDEX);

        Dag term = base;
        // A power whose data does not parse as an int is kept as a power. A power of 1 leaves the term as the bare base, so
        // series(f, x, 1) shows f + O(x), while series(f, x, 4) shows f + O(x^4).
        boolean isOne = false;
        try {
            isOne = new Integer(power.getData()).intValue() == 1;
        } catch (NumberFormatException e) {
            isOne = false;
        }
        if (!isOne) {
            term = PowerDagFactory.create(base, power);
        }

        WmiMathModel termModel = WmiMathFactory.createMath(doc, term, context);
        // The term is always bracketed, so a single name still shows as O(x).
        termModel = WmiMathFactory.addBrackets(termModel, context);
        WmiInlineMathModel orderModel = new WmiInlineMathModel(doc);
        orderModel.appendChild(WmiMathFactory.createMathIdentifierToken(doc, BIG_O_OPERATOR, context));
        orderModel.appendChild(termModel);

        WmiMathModel sumModel = WmiMathFactory.createMath(doc, sum, context);
        model = new WmiInlineMathModel(doc);
        WmiInlineMathModel inlineModel = (WmiInlineMathModel) model;

        inlineModel.appendChild(sumModel);
        if (sum instanceof BranchDag && ((BranchDag)sum).getLength() > 0) {
            // omit the plus sign when the sum has no terms
            inlineModel.appendChild(WmiMathFactory.createMathOperatorToken(doc, "+", context));
        }
        inlineModel.appendChild(orderModel);

        model.setSemantics(SERIES_SEMANTICS);
        return model;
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
        // Only calls with exactly three arguments use the template.
        if (shouldBeUsed && args != null && args.getLength() == 3) {
            return true;
        }
        return false;
    }

    public static class WmiFunctionSeriesSemantics implements WmiMathSemantics {

        private static int SUM_INDEX = 0;

        /**
         * Paths read by toDag: the O term is child 2 of the model, after the sum and the "+".
         * Inside it, 0 is the O identifier and 1 is the bracketed argument, a fence whose one
         * child is the superscript, with the base at 0 and the exponent at 1. Order 1 is written
         * as O(x), so a child that is no superscript is the base itself, with exponent 1.
         */
        private static int BIG_O_INDEX = 0;

        private static int BIG_O_TERM_INDEX = 2;

        private static int BIG_O_AGRGUMENT_INDEX = 1;

        private static int TERM_IN_ARGUMENT_INDEX = 0;

        private static int BASE_INDEX = 0;

        private static int EXPONENT_INDEX = 1;

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;

            // The input placeholder an updated row puts in front of a leading row moves the rest on by one.
            int first = WmiModelUtil.isEmptyIdentifierModel(WmiSemanticDagUtil.getModelSafely(model, SUM_INDEX)) ? 1 : 0;
            WmiMathModel sum = (WmiMathModel) WmiSemanticDagUtil.getModelSafely(model, SUM_INDEX + first);
            WmiModel bigOTerm = WmiSemanticDagUtil.getModelSafely(model, BIG_O_TERM_INDEX + first);
            if (bigOTerm == null || WmiModelUtil.isEmptyIdentifierModel(bigOTerm)) {
                // no "+" between the sum and the O term
                bigOTerm = WmiSemanticDagUtil.getModelSafely(model, BIG_O_TERM_INDEX + first - 1);
            }
            WmiModel bigOModel = WmiSemanticDagUtil.getModelSafely(bigOTerm, BIG_O_INDEX);
            // The O text is checked before going deeper, so a sum followed by some other
            // identifier is not read back as a series.
            if (bigOModel instanceof WmiTextModel) {
                String bigO = ((WmiTextModel) bigOModel).getText();

                if (BIG_O_OPERATOR.equals(bigO)) {
                    WmiModel bigOArgument = WmiSemanticDagUtil.getModelSafely(bigOTerm, BIG_O_AGRGUMENT_INDEX);
                    WmiModel msup = WmiSemanticDagUtil.getModelSafely(bigOArgument, TERM_IN_ARGUMENT_INDEX);
                    WmiMathModel base = (WmiMathModel) WmiSemanticDagUtil.getModelSafely(msup, BASE_INDEX);
                    WmiMathModel exponent = (WmiMathModel) WmiSemanticDagUtil.getModelSafely(msup, EXPONENT_INDEX);
                    Dag order = null;
                    if (msup instanceof WmiMathModel && !(msup instanceof WmiSuperscriptModel)) {
                        base = (WmiMathModel) msup;
                        order = DagUtil.createIntDag(1);
                    } else if (exponent != null) {
                        order = exponent.toDag();
                    }

                    // Any missing piece leaves function null for handleNullDag.
                    if (sum != null && base != null && order != null) {
                        function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.SERIES_FUNC_NAME, sum.toDag(), base.toDag(), order);
                    }
                }
            }
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }
    }
}
