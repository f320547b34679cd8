package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * Lays out product calls with the product sign.
 */
public class ProductTemplate extends SumProductTemplate {

    public ProductTemplate() {
        super(NotationLayoutBox.NB_VPI);
    }
}
