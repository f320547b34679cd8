package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * One line of a legend: the component it stands for and a drawing container under it holding
 * the line's text, which Edit Legend and a double click open for editing.
 */
public class Plot2DLegendEntryModel extends AbstractPlotModel {

    private final AbstractPlot2DComponentModel entry;

    public Plot2DLegendEntryModel(WmiMathDocumentModel doc, AbstractPlot2DComponentModel entry) {
        super(doc);
        this.entry = entry;
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_LEGEND_ENTRY;
    }

    public AbstractPlot2DComponentModel getEntry() {
        return entry;
    }
}
