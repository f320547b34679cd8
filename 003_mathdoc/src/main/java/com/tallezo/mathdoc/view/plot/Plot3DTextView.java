package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

/**
 * A text (label, title) placed in a 3-D plot; its text is held by a drawing container child.
 */
public class Plot3DTextView extends AbstractPlotContainerView {

    public Plot3DTextView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot3DTextView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    /**
     * Whether the text is being edited.
     */
    public boolean hasActiveEdit() {
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof G2DDrawingContainerView && ((G2DDrawingContainerView) child).hasActiveEdit()) {
                return true;
            }
        }
        return false;
    }
}
