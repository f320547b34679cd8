package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Curves, points or polygons of a 2-D plot; the tag tells which.
 */
public class Plot2DCurvesModel extends AbstractPlot2DComponentModel {

    private final PlotModelTag tag;

    public Plot2DCurvesModel(WmiMathDocumentModel doc, PlotModelTag tag) {
        super(doc);
        this.tag = tag;
    }

    public WmiModelTag getTag() {
        return tag;
    }

    protected boolean isClosedData() {
        return tag == PlotModelTag.PLOT_2D_POLYGONS;
    }
}
