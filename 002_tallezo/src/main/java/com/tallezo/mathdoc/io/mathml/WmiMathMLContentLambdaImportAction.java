/*
 * Imports a lambda element as an inline math container. When the element ends, the parser rebuilds
 * the lambda through updateLambdaModel and then runs the shared end handling.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

public class WmiMathMLContentLambdaImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        return new WmiInlineMathModel(doc);
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

    // test for null parser
        if (parser != null){

            ((WmiMathMLImportParser)parser).updateLambdaModel();

            // With a null parser neither the update nor the superclass end handling runs, so
            // endAction does nothing at all.
            super.endAction(parser, inputSource);
        }

    }
}
