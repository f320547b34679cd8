/*
 * Handles negative integers by fixing IntDagFactory to INTNEG_CASE, whose linePrint prefixes a
 * minus sign, with INTNEG_PRECEDENCE.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

/**
 * T_BIGINT_NEG are handled by this Factory.
 *
 */
public class IntnegDagFactory extends IntDagFactory  {

    public IntnegDagFactory() {
        super(MapleNumbers.INTNEG_CASE);
    }

    @Override
    public int getPrecedence()
    {
        return MapleNumbers.INTNEG_PRECEDENCE;
    }
}
