package com.tallezo.mathdoc.model.plot;

/**
 * A model drawn as an axis of a 2-D plot.
 */
public interface Plot2DAxisModelInterface extends PlotModel {

    public AbstractPlotModel.PlotCoordinate getAxis();
}
