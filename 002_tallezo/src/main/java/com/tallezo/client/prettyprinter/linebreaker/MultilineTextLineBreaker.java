package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks text that already holds its own lines: the lines stay as they are.
 */
public class MultilineTextLineBreaker extends NoBreakLineBreaker {
}
