/*
 * Gives the binary-operator builder the fixed ":=" operator text, whatever the context, and the
 * assignment DAG type code from MapleNumbers.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;

public class WmiAssignmentBuilder extends WmiBinaryOperatorBuilder
{

    public static final String ASSIGNMENT_OPERATOR = ":=";

    protected String getOperator(WmiMathContext context)
    {
        return ASSIGNMENT_OPERATOR;
    }

    public int getDagType()
    {
        return MapleNumbers.ASSIGN_CASE;
    }
}
