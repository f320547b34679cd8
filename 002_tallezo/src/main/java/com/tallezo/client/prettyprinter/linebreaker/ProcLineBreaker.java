package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a procedure, statement sequence or control statement between its parts.
 */
public class ProcLineBreaker extends DefaultLineBreaker {
}
