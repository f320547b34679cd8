package com.tallezo.client.prettyprinter.template;

/**
 * Lays out sum calls with the summation sign.
 */
public class SumTemplate extends SumProductTemplate {

    public SumTemplate() {
        super(89);
    }
}
