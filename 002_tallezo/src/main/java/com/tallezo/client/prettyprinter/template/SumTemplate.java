package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * Lays out sum calls with the summation sign.
 */
public class SumTemplate extends SumProductTemplate {

    public SumTemplate() {
        super(NotationLayoutBox.NB_VSIGMA);
    }
}
