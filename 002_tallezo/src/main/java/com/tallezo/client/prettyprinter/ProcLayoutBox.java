package com.tallezo.client.prettyprinter;

/**
 * The layout of a procedure: its parts (first line, declarations, statements, end) laid out in
 * a row and separated by delimiters, where its line breaker breaks it.
 */
public class ProcLayoutBox extends InlineLayoutBox {

    public ProcLayoutBox() {
        super();
    }
}
