package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks an annotated layout: the expression and its annotation stay together on one row.
 */
public class AnnotatedLayoutLineBreaker extends NoBreakLineBreaker {
}
