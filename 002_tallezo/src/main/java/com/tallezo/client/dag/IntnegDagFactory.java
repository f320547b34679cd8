package com.tallezo.client.dag;

/**
 * T_BIGINT_NEG are handled by this Factory.
 *
 */
public class IntnegDagFactory extends IntDagFactory  {

    public IntnegDagFactory() {
        // Type 1 makes linePrint in IntDagFactory prepend the minus sign.
        super(1);
    }

    @Override
    public int getPrecedence()
    {
        return 9;
    }
}
