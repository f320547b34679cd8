package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a float in scientific notation: the mantissa and the power of ten stay together on one row.
 */
public class ScientificNotationLineBreaker extends NoBreakLineBreaker {
}
