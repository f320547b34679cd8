/*
 * Gives the binary-operator builder the fixed "::" operator text and the DCOLON DAG type code, and
 * overrides its precedence rule.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;

public class WmiDColonBuilder extends WmiBinaryOperatorBuilder
{
    public static final String DCOLON_OPERATOR = "::";

    protected String getOperator(WmiMathContext context)
    {
        return DCOLON_OPERATOR;
    }

    /**
     * Returns the greater-or-equal rule from WmiPrecedenceRules instead of the base builder's
     * default.
     */
    protected int getPrecedenceRule()
    {
        return WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL;
    }
    
    public int getDagType()
    {
        return MapleNumbers.DCOLON_CASE;
    }


}
