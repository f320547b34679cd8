/*
 * Creates the token model for an mn element: an empty numeric token whose context wraps a new
 * default math attribute set, so each call gets its own set.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;

public class WmiMathMLPresentationMnImportAction extends WmiMathMLTokenImportAction {

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathNumericToken(doc, "", context);
    }
}
