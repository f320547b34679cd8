/*
 * Builds a scaled arrowhead view for a line of a given thickness. The model factory supplies the
 * arrowhead shape for the style and the view factory wraps it in a primitive view. The view's
 * points are then scaled in place by a factor that grows with thickness.
 */
package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowhead;
import com.tallezo.mathdoc.model.graphics2d.G2DArrowheadModelFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DDataModel;

public class G2DArrowheadViewFactory {

    private G2DArrowheadModelFactory modelFactory;
    private WmiViewFactory viewFactory;
    private WmiMathDocumentModel doc;

    public G2DArrowheadViewFactory(G2DArrowheadModelFactory modelFactory, WmiViewFactory viewFactory, WmiMathDocumentModel doc) {
        this.modelFactory = modelFactory;
        this.viewFactory = viewFactory;
        this.doc = doc;
    }

    public G2DPrimitiveView createView(G2DArrowhead style, float thickness) throws WmiNoReadAccessException {

        // Make sure we only use these for non-zero lines
        if (thickness <= 0.0F) {
            // A thickness of zero or less gives no arrowhead, so callers must handle null.
            return null;
        }

        G2DDataModel arrowheadModel = modelFactory.getArrowhead(style, doc);
        G2DPrimitiveView arrowHeadView = (G2DPrimitiveView) viewFactory.createView(arrowheadModel, null);
        // Must run before getPendingData, because it loads the data array from the model.
        arrowHeadView.updateView();

        // Scale the view.
        GfxMutableArray data = arrowHeadView.getPendingData();
        // For example, thickness 2 gives 1.5*2+3.5 = 6.5, so each x and y coordinate is multiplied
        // by 6.5.
        float scaleFactor = 1.5F*thickness + 3.5F;
        // axis 0 is the x axis
        for (int i = 0; i < data.getValueCount(0); i++) {
            float xVal = data.getXValueF(i);
            float yVal = data.getYValueF(i);
            data.setValue2D(i, xVal * scaleFactor, yVal * scaleFactor);
        }
        // Stores the scaled points only as pending view data and clears the cached bounds; the
        // model is not changed unless commit is called.
        arrowHeadView.setPendingData(data);

        return arrowHeadView;
    }


}
