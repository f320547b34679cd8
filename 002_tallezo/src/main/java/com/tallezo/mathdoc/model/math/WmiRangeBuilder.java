/*
 * Builds binary range expressions, supplying the ".." operator, a greater-or-equal precedence rule
 * and the range dag type.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;

public class WmiRangeBuilder extends WmiBinaryOperatorBuilder {

    protected String getOperator(WmiMathContext context) {
        // The context is ignored, so every context gets "..".
        return RANGE_OPERATOR;
    }

    protected int getPrecedenceRule() {
        return WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL;
    }

    public int getDagType() {
        return MapleNumbers.RANGE_CASE;
    }

    public static final String RANGE_OPERATOR="..";
}
