package com.tallezo.mathdoc.model;

/**
 * The object through which a plot model's plot is driven (WmiPlotModel.WmiPlotContext), as handed
 * to WmiPlotModel.setModelProxy.
 */
public interface WmiPlotModelProxy {
}
