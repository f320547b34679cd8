/*
 * Gives the binary-operator builder the fixed "||" operator text, whatever the context, and the
 * catenate DAG type code from MapleNumbers.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;

public class WmiCatenateBuilder extends WmiBinaryOperatorBuilder
{
    public static final String CATENATE_OPERATOR = "||";

    protected String getOperator(WmiMathContext context)
    {
        return CATENATE_OPERATOR;
    }

    public int getDagType()
    {
        return MapleNumbers.CATENATE_CASE;
    }


}
