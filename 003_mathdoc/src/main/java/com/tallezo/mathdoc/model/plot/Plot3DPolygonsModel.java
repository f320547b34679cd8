/*
 * Declares the plot node that holds 3-D polygon data, names it with its own tag and reports its
 * data as closed.
 */
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Polygons of a 3-D plot: data[polygon][dimension][vertex].
 */
public class Plot3DPolygonsModel extends AbstractPlotComponentModel {

    /**
     * The trailing braces make this an anonymous subclass of PlotModelTag.
     */
    public static final PlotModelTag PLOT_3D_POLYGONS = new PlotModelTag("Plot3D-Polygons") {};

    public Plot3DPolygonsModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return PLOT_3D_POLYGONS;
    }

    protected boolean isClosedData() {
        return true;
    }
}
