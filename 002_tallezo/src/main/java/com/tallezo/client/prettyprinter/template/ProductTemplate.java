package com.tallezo.client.prettyprinter.template;

/**
 * Lays out product calls with the product sign.
 */
public class ProductTemplate extends SumProductTemplate {

    public ProductTemplate() {
        super(90);
    }
}
