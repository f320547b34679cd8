/*
 * Builds the display of a vector derivative call such as Curl(F) as a row of three models: the
 * nabla operator, the product operator given to the constructor, and the argument built from its
 * dag. The row gets semantics that rebuild the call from the child at ARGUMENT_MODEL_INDEX, so the
 * order of the children and that index must stay in step. Only calls with exactly one argument are
 * built. shouldBeUsed declines others up front, and createSpecialFunctionModel returns null for
 * them.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

/**
 * Displays Curl, Gradient and Divergence as the nabla operator, the product operator given to
 * the builder, and the argument: Curl(F) as nabla x F.
 */
public class WmiVectorDerivativesBuilder extends WmiAbstractSpecialFunctionBuilder
{
    private static final String NABLA_OPERATOR = "\u2207";
    private static final int ARGUMENT_INDEX = 0;
    private static final int ARGUMENT_MODEL_INDEX = 2;

    /**
     * Set once per builder and used as the middle child of every row it builds.
     */
    private final String productOperator;

    public WmiVectorDerivativesBuilder(String productOperator) {
        this.productOperator = productOperator;
    }

    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException {
        WmiMathModel model = null;
        // Any argument count other than one leaves the model null.
        if (argParent.getLength() == 1) {
            WmiModel[] kids = new WmiModel[3];
            kids[0] = WmiMathFactory.createMathOperatorToken(doc, NABLA_OPERATOR, context);
            kids[1] = WmiMathFactory.createMathOperatorToken(doc, productOperator, context);
            kids[ARGUMENT_MODEL_INDEX] = WmiMathFactory.createMath(doc, argParent.getChild(ARGUMENT_INDEX), context);
            model = new WmiInlineMathModel(doc, kids);
            model.setSemantics(new WmiVectorDerivativeSemantics(funcName));
        }
        return model;
    }

    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        // Adds to the inherited test that the dag's child at ARGUMENT_DAG_INDEX has length one,
        // meaning a single argument.
        return super.shouldBeUsed(dag, context) && dag.getChild(ARGUMENT_DAG_INDEX).getLength() == 1;
    }

    /**
     * The function of the given name applied to the argument model's meaning.
     */
    public static class WmiVectorDerivativeSemantics implements WmiMathSemantics {

        private final String funcName;

        public WmiVectorDerivativeSemantics(String funcName) {
            this.funcName = funcName;
        }

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;
            // Reads the argument from child 2 of the row, where createSpecialFunctionModel put it.
            // A non-composite model or a non-math child leaves function null, and handleNullDag
            // then decides the result from the model.
            if (model.isComposite()) {
                WmiModel arg = ((WmiCompositeModel) model).getChild(ARGUMENT_MODEL_INDEX);
                if (arg instanceof WmiMathModel) {
                    function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.createName(funcName), ((WmiMathModel) arg).toDag());
                }
            }
            return WmiSemanticDagUtil.handleNullDag(function, model);
        }
    }
}
