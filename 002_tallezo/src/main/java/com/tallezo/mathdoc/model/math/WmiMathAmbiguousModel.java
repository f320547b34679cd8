package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * A math row whose meaning is ambiguous (mambiguous); it is shown with a marked border.
 */
public class WmiMathAmbiguousModel extends WmiInlineMathModel {

    public WmiMathAmbiguousModel(WmiMathDocumentModel doc, WmiModel[] children)
        throws WmiInvalidModelInitializationException {
        super(doc, children);
    }

    public WmiModelTag getTag() {
        return WmiModelTag.MATH_AMBIGUOUS;
    }
}
