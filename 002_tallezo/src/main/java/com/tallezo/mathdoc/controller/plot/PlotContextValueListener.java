package com.tallezo.mathdoc.controller.plot;

/**
 * Told the plot coordinates under the mouse while the point probe runs.
 */
public interface PlotContextValueListener {

    /**
     * values holds the coordinates {x, y}, or is null when the mouse is over no valid point.
     */
    public void updateValues(double[] values);
}
