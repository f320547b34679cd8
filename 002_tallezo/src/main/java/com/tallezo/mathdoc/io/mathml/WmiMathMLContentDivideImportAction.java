/*
 * Imports a divide element as a fraction model built with a fresh, empty math context. When the
 * element closes, its tag name is recorded on the parser as the applied function, and then the
 * shared superclass end handling runs.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;

public class WmiMathMLContentDivideImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        // Each fraction gets its own attribute set, so no two fraction models created here share
        // one context.
        WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());

        return new WmiFractionModel(doc, context);

    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        ((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());

        // The divide name has already been pushed at this point; only after that does the common
        // end processing run.
        super.endAction(parser, inputSource);

    }

}
