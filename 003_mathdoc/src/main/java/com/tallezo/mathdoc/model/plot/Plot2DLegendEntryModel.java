package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;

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

    /**
     * The drawing container holding the entry's text, or null when it has none.
     */
    public G2DDrawingContainerModel getLabelBox() throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof G2DDrawingContainerModel) {
                return (G2DDrawingContainerModel) getChild(i);
            }
        }
        return null;
    }

    /**
     * The text of the entry (the text in its box), or null when it has no box.
     */
    public String getLabel() throws WmiNoReadAccessException {
        G2DDrawingContainerModel box = getLabelBox();
        if (box == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < box.getChildCount(); i++) {
            if (box.getChild(i) instanceof WmiTextModel) {
                text.append(((WmiTextModel) box.getChild(i)).getText());
            }
        }
        return text.toString();
    }
}
