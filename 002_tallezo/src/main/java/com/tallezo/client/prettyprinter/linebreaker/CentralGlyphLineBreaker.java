package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a box built around a large sign (sum, product) with its bounds: the sign and its bounds stay together on one row.
 */
public class CentralGlyphLineBreaker extends NoBreakLineBreaker {
}
