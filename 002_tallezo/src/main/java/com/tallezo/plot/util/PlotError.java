package com.tallezo.plot.util;

/**
 * A plot could not be built or shown.
 */
public class PlotError extends RuntimeException {

    public PlotError(String message) {
        super(message);
    }
}
