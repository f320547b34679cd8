/*
 * Builds the model for MathML text elements, a math token with empty text whose context starts
 * from a fresh WmiMathAttributeSet; color, size, variant and font attributes are applied by the
 * inherited token processAttributes.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;

public class WmiMathMLPresentationMtextImportAction extends WmiMathMLTokenImportAction{

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathTextToken(doc, "", context);
    }
}
