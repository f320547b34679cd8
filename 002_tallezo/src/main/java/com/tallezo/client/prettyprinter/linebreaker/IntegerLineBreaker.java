package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a long integer between its digits, ending each broken row with a backslash.
 */
public class IntegerLineBreaker extends StringLineBreaker {
}
