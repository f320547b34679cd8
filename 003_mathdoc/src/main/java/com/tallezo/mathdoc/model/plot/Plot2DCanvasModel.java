package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * The canvas of a 2-D plot: it holds the plot's views.
 */
public class Plot2DCanvasModel extends AbstractPlotModel implements PlotCanvasModel {

    public Plot2DCanvasModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_CANVAS;
    }

    /**
     * The index-th view of the canvas, or null when there is none.
     */
    public Plot2DViewModel getView(int index) throws WmiNoReadAccessException {
        int found = 0;
        for (int i = 0; i < getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (child instanceof Plot2DViewModel) {
                if (found == index) {
                    return (Plot2DViewModel) child;
                }
                found++;
            }
        }
        return null;
    }
}
