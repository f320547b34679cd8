package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a binary operation (equation, relation, logical operator) between its operands and operator.
 */
public class BinopLineBreaker extends DefaultLineBreaker {
}
