/*
 * Handles a binary operator shown as left operand, operator text and right operand. toDag converts
 * such a three-child row back into a call named after the trimmed operator text, with the two
 * operands as its arguments. The nested WmiNeutralProdOpBuilder differs only in using the
 * greater-or-equal precedence rule instead of strict greater.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.math.WmiBinaryOperatorBuilder;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

public class WmiNeutralOpBuilder extends WmiBinaryOperatorBuilder
{
    
    @Override
    public int getPrecedenceRule()
    {
        return WmiPrecedenceRules.PRECEDENCE_RULE_GREATER;
    }

    @Override
    public String getOperator(WmiMathContext context)
    {
        return null;
    }

    @Override
    public int getDagType()
    {
        return 0;
    }

    @Override
    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException
    {
        Dag answer = null;

        // Children are left operand, operator and right operand
        if (model != null && model.isComposite() && ((WmiCompositeModel)model).getChildCount() == 3) {
            WmiCompositeModel composite = (WmiCompositeModel)model;
            Dag left = ((WmiMathModel)composite.getChild(0)).toDag();
            Dag right = ((WmiMathModel)composite.getChild(2)).toDag();

            // The operator text is trimmed, so padding is not part of the function name. For
            // example, a middle child with text " &x " gives the call &x(left, right).
            String functionName = ((WmiTextModel)composite.getChild(1)).getText().trim();
            Dag function = Dag.createDag(MapleNumbers.NAME_CASE, null, functionName, false);
            answer = WmiSemanticDagUtil.createFunction(function, left, right);
        }

        // A row that is not composite, or that does not have exactly three children, leaves answer
        // null for handleNullDag to replace.
        answer = WmiSemanticDagUtil.handleNullDag(answer, model);

        return answer;
    }

    public static class WmiNeutralProdOpBuilder extends WmiNeutralOpBuilder
    {

        @Override
        public int getPrecedenceRule()
        {
            return WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL;
        }

    }

}
