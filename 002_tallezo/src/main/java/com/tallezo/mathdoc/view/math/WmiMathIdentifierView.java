package com.tallezo.mathdoc.view.math;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

/**
 * View for a math identifier token (mi). It is laid out, drawn and navigated
 * as a math text token; its font style comes from its model.
 */
public class WmiMathIdentifierView extends WmiMathTextView {

    public WmiMathIdentifierView(WmiModel model, WmiMathDocumentView documentView) {
        super(model, documentView);
    }
}
