package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;

/**
 * The drawing area of a plot; its children are the plot's views.
 */
public interface PlotCanvasModel extends WmiCompositeModel {

    /**
     * The index-th view of the canvas, or null.
     */
    public PlotViewModel getView(int index) throws WmiNoReadAccessException;
}
