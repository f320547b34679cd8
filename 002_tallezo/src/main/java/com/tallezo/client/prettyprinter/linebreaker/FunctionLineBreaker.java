package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a function call between its name and its bracketed arguments, and inside the arguments.
 */
public class FunctionLineBreaker extends DefaultLineBreaker {
}
