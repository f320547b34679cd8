/*
 * Serves as the node below a 3-D plot that holds its views and uses the 3-D canvas attribute set;
 * getView picks out views by their place among view children only.
 */
package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * The canvas of a 3-D plot: it holds the plot's views and the orientation they are seen in.
 */
public class Plot3DCanvasModel extends AbstractPlotModel implements PlotCanvasModel {

    public Plot3DCanvasModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_3D_CANVAS;
    }

    /**
     * A new Plot3DCanvasAttributeSet already holds the scaling and projection defaults.
     */
    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new Plot3DCanvasAttributeSet();
    }

    /**
     * The index counts views, not children: with children [view A, other node, view B], index 1
     * returns B; a negative or too-large index returns null.
     */
    public PlotViewModel getView(int index) throws WmiNoReadAccessException {
        int found = 0;
        for (int i = 0; i < getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (child instanceof PlotViewModel) {
                if (found == index) {
                    return (PlotViewModel) child;
                }
                found++;
            }
        }
        return null;
    }
}
