package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

/**
 * The view holding the drawing (text and shapes the user adds) of a plot view.
 */
public class PlotDrawingContainerView extends AbstractPlotContainerView {

    public PlotDrawingContainerView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public PlotDrawingContainerView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    /**
     * Whether a drawing in the container is being edited.
     */
    public boolean hasActiveEdit() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof G2DDrawingContainerView && ((G2DDrawingContainerView) getChild(i)).hasActiveEdit()) {
                return true;
            }
        }
        return false;
    }
}
