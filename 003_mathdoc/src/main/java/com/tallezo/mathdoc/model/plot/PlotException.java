package com.tallezo.mathdoc.model.plot;

/**
 * A plot could not be built or handled.
 */
public class PlotException extends Exception {

    public PlotException(String message) {
        super(message);
    }
}
