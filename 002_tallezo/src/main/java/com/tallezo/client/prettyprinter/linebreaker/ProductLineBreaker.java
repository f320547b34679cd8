package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a product between its factors and operators.
 */
public class ProductLineBreaker extends DefaultLineBreaker {
}
