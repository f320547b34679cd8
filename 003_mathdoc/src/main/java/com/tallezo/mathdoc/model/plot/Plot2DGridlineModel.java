package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * The gridlines of a 2-D plot axis, drawn across the view at the axis's tickmarks.
 */
public class Plot2DGridlineModel extends AbstractPlot2DAxisMarkerModel {

    public Plot2DGridlineModel(WmiMathDocumentModel doc, PlotCoordinate axis) {
        super(doc, axis);
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_GRIDLINES;
    }
}
