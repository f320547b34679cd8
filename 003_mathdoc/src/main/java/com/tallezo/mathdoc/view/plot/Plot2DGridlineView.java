package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * The view of the gridlines of an axis; its axis view draws them behind the data, from the
 * gridline model's attributes.
 */
public class Plot2DGridlineView extends AbstractPlotView {

    public Plot2DGridlineView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
    }
}
