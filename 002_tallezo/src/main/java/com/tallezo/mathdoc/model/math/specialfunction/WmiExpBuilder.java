package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

/**
 * Special function builder for the exp function
 * 
 */
public class WmiExpBuilder extends WmiAbstractSpecialFunctionBuilder {

    /**
     * The single argument of exp(...) in argParent.
     */
    private static final int EXP_TERM_INDEX = 0;

    private static final String EXP_OPERATOR = "&ExponentialE;";

    private static final WmiMathSemantics EXP_SEMANTICS = new WmiExpSemantics();

    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        Dag termDag = argParent.getChild(EXP_TERM_INDEX);

        WmiMathModel eModel = WmiMathFactory.createMathOperatorToken(doc, EXP_OPERATOR, context);

        WmiMathModel model = null;
        // When the argument is one, the model is just the e token. That token is not composite, so
        // toDag keeps its default of ONE and still produces exp(1).
        if (!DagUtil.isOne(termDag)) {
            WmiMathModel term = WmiMathFactory.createMath(doc, termDag, context);
            model = new WmiSuperscriptModel(doc, eModel, term, context);
        }
        else {
            // if term is 1, just set it to e
            model = eModel;
        }

        model.setSemantics(EXP_SEMANTICS);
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
        boolean useTemplate = super.shouldBeUsed(dag, context);
        // The call must have exactly one argument and it must be non-null, since the template has
        // only one exponent slot.
        useTemplate = useTemplate && dag.getChild(1) != null && dag.getChild(1).getLength() == 1 && dag.getChild(1).getChild(0) != null;
        return useTemplate;
    }

    public static class WmiExpSemantics implements WmiMathSemantics {

        /**
         * Child 1 of the superscript is the exponent, the term that createSpecialFunctionModel
         * passes second.
         */
        private static final int EXP_ARG_INDEX = 1;

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag arg = DagConstants.ONE;

            if (model != null && model.isComposite()) {
                WmiCompositeModel comp = (WmiCompositeModel) model;

                WmiMathModel expArg = (WmiMathModel) comp.getChild(EXP_ARG_INDEX);
                arg = expArg.toDag();
            }

            return WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.EXP_FUNC_NAME, arg);
        }
    }
}
