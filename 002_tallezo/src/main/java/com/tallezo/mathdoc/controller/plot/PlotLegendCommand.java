package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;

/**
 * Base for commands that act on a plot's legend.
 */
public abstract class PlotLegendCommand extends PlotCommand
{

    /**
     * Creates a PlotLegendCommand.
     * @param name The String that uniquely identifies this command
     */
    public PlotLegendCommand(String name)
    {
        super(name);
    }
    
    /**
     * 
     * @param model
     * @return true if the plot model is something that can have a legend
     */
    static protected boolean canHaveLegend(PlotModel model)
    {
        // Only 2D curves, points and polygons qualify. Callers cast to
        // AbstractPlot2DComponentModel only after this returns true.
        WmiModelTag tag = model.getTag();
        return tag == PlotModelTag.PLOT_2D_CURVES
                || tag == PlotModelTag.PLOT_2D_POINTS
                || tag == PlotModelTag.PLOT_2D_POLYGONS;
    }
}
