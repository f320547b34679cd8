package com.tallezo.client.prettyprinter.linebreaker;

/**
 * Breaks a statement of a procedure between its parts.
 */
public class ProcStmtLineBreaker extends DefaultLineBreaker {
}
