/*
 * Displays a call whose first argument is a ConvertIn function call as three parts: the expression
 * inside that ConvertIn call, the mod operator, and the outer call's second argument. For example,
 * first argument ConvertIn(p, …) and second argument 7 give p mod 7. Calls of any other form make
 * createSpecialFunctionModel return null, and shouldBeUsed admits only calls with at least two
 * arguments.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;

public class WmiModpBuilder extends WmiAbstractSpecialFunctionBuilder
{

    private static final String CONVERT_IN = "ConvertIn";
    private static final int SUM_INDEX = 0;
    private static final int BASE_INDEX = 1;
    private static final int POWER_INDEX = 2;
    /**
     * The spaces around mod are part of the token text itself.
     */
    private static final String MODP_OPERATOR = " mod ";

    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel document, String name, Dag dag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        WmiMathModel model = null;

        Dag sumDag = dag.getChild(SUM_INDEX);
        // Type 18 is a function call
        if (sumDag.getType() == MapleNumbers.FUNCTION_CASE && sumDag.getChild(0).getData().equals(CONVERT_IN)) {
            // The displayed left operand is the first argument inside the ConvertIn call, not the
            // ConvertIn call itself.
            Dag polyDag = sumDag.getChild(1).getChild(0);
            // The right operand comes from BASE_INDEX, which is the outer call's second argument.
            Dag powerDag = dag.getChild(BASE_INDEX);

            WmiMathModel polyModel = WmiMathFactory.createMath(document, polyDag, context);
            // Brackets wrap the polynomial when its precedence, compared with 6 under the
            // greater-or-equal rule, requires them.
            if (WmiPrecedenceRules.areBracketsRequired(DagBuilder.getPrecedence(polyDag), 6, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
                polyModel = WmiMathFactory.addBrackets(polyModel, context);
            }

            model = new WmiInlineMathModel(document);
            ((WmiInlineMathModel)model).appendChild(polyModel);
            ((WmiInlineMathModel)model).appendChild(WmiMathFactory.createMathOperatorToken(document, MODP_OPERATOR, context));
            ((WmiInlineMathModel)model).appendChild(WmiMathFactory.createMath(document, powerDag, context));
        }

        return model;
    }

    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context)
    {
        boolean shouldBeUsed = super.shouldBeUsed(dag, context);

        Dag argsDag = dag.getChild(1);
        // At least two arguments are needed, because createSpecialFunctionModel reads indices 0
        // and 1.
        if (shouldBeUsed && argsDag != null && argsDag.getLength() >= 2) {
            return true;
        }

        return false;
    }

}
