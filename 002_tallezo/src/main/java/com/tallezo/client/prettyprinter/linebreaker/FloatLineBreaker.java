package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a long float between its digits, ending each broken row with a backslash.
 */
public class FloatLineBreaker extends StringLineBreaker {
}
