package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.plot.AbstractPlot2DComponentModel;

/**
 * The LEGEND option of a plot component.
 */
public class PlotLegendOptionParser {

    /**
     * Gives the component the legend text in place of its default legend.
     */
    public static void addLegendToModel(AbstractPlot2DComponentModel model, WmiTextModel legend) throws WmiNoWriteAccessException {
        model.setLegend(legend);
        model.setHasDefaultLegend(false);
    }
}
