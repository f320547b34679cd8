package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;

/**
 * A template lays out a call of one special function (sum, int, abs, ...) in its conventional
 * notation. FunctionDagFactory looks templates up by the function's name.
 */
public interface SpecialFunctionTemplate {

    /**
     * Lays out the function call.
     * @param formatter the formatter which controls the layout.
     * @param function the function dag.
     * @param args the arguments of the call.
     * @return the layout of the call, or null when this template cannot lay it out, in which case
     *         the call is laid out as a plain function call.
     */
    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] args);
}
