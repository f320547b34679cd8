package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a fraction: the numerator, the bar and the denominator stay together on one row.
 */
public class RationalLineBreaker extends NoBreakLineBreaker {
}
