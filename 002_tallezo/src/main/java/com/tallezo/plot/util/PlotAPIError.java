package com.tallezo.plot.util;

/**
 * A plot operation was asked for that could not be done.
 */
public class PlotAPIError extends RuntimeException {

    public PlotAPIError(String message) {
        super(message);
    }
}
