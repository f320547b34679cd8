package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a sum between its terms and operators.
 */
public class SumLineBreaker extends DefaultLineBreaker {
}
