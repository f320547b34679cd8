package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a unary operation between its operator and its operand.
 */
public class UnaryOperationLineBreaker extends DefaultLineBreaker {
}
