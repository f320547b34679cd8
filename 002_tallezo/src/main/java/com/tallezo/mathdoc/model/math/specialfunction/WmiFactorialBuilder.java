package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

/**
 * Special function builder for the factorial function. This special function
 * displays its argument <code>n</code> as <code>n!</code>.
 * 
 */
public class WmiFactorialBuilder extends WmiAbstractSpecialFunctionBuilder {

    private static final int FAC_TERM_INDEX = 0;

    private static final String FACTORIAL_OPERATOR = "!";

    private static final WmiMathSemantics FACTORIAL_SEMANTICS = new WmiFactorialSemantics();

    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Children are appended as the term and then "!". WmiFactorialSemantics reads the argument
        // back from index 0.
        WmiMathModel model = new WmiInlineMathModel(doc);
        WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel) model;

        Dag termDag = argParent.getChild(FAC_TERM_INDEX);
        WmiMathModel term = WmiMathFactory.createMath(doc, termDag, context);

        // Brackets are added only when the precedence rules call for them, so that the "!" applies
        // to the whole term.
        if (WmiPrecedenceRules.areBracketsRequired(termDag, 3, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
            term = WmiMathFactory.addBrackets(term, context);
        }

        composite.appendChild(term);
        composite.appendChild(WmiMathFactory.createMathOperatorToken(doc, FACTORIAL_OPERATOR, context));

        model.setSemantics(FACTORIAL_SEMANTICS);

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
        // Only single-argument calls use the template.
        useTemplate = useTemplate && dag.getChild(1) != null && dag.getChild(1).getLength() == 1;
        return useTemplate;
    }

    public static class WmiFactorialSemantics implements WmiMathSemantics {

        private static final int FACTORIAL_ARG_INDEX = 0;

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;

            if (model != null && model.isComposite()) {
                WmiCompositeModel comp = (WmiCompositeModel) model;

                WmiMathModel expArg = (WmiMathModel) comp.getChild(FACTORIAL_ARG_INDEX);

                // A missing child leaves function null, and it falls through to handleNullDag.
                if (expArg != null) {
                    Dag arg = expArg.toDag();
                    function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.FACTORIAL_FUNC_NAME, arg);
                }
            }
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }
    }
}
