package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks an expression sequence between its elements.
 */
public class ExpSeqLineBreaker extends DefaultLineBreaker {
}
