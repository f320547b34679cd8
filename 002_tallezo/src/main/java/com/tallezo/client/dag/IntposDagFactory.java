package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

/**
 * T_BIGINT_POS are handled by this Factory.
 *
 */
public class IntposDagFactory extends IntDagFactory  {

    public IntposDagFactory() {
        // Type 2 makes createLayout in IntDagFactory show the raw digits.
        super(MapleNumbers.INTPOS_CASE);
    }

    @Override
    public int getPrecedence()
    {
        return MapleNumbers.INTPOS_PRECEDENCE;
    }
}
