package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * One line of a legend: the component it stands for (and that component's legend when the line
 * was made) and a drawing container under it holding the line's text, which Edit Legend and a
 * double click open for editing.
 */
public class Plot2DLegendEntryModel extends AbstractPlotModel {

    private final AbstractPlot2DComponentModel entry;

    private final WmiModel legend;

    public Plot2DLegendEntryModel(WmiMathDocumentModel doc, AbstractPlot2DComponentModel entry) throws WmiNoReadAccessException {
        super(doc);
        this.entry = entry;
        this.legend = entry.getLegend();
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_LEGEND_ENTRY;
    }

    public AbstractPlot2DComponentModel getEntry() {
        return entry;
    }

    public WmiModel getLegend() {
        return legend;
    }
}
