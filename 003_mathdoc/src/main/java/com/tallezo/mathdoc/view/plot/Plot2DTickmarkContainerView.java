/*
 * Adds no behaviour of its own; both constructors pass the model, the document view and, when
 * given, the parent composite view straight to AbstractPlotContainerView, which supplies layout
 * and drawing.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * The view holding the tickmark views of an axis.
 */
public class Plot2DTickmarkContainerView extends AbstractPlotContainerView {

    public Plot2DTickmarkContainerView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot2DTickmarkContainerView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }
}
