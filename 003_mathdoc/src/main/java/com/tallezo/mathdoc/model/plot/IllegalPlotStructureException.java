package com.tallezo.mathdoc.model.plot;

/**
 * The plot tree does not have the nodes a view or command expects.
 */
public class IllegalPlotStructureException extends RuntimeException {

    public IllegalPlotStructureException(String message) {
        super(message);
    }
}
