/*
 * Imports a differentiation element as an empty inline math container. When the element ends, its
 * tag name is pushed onto the parser as the applied function, and then the shared end handling
 * runs.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

public class WmiMathMLContentDiffImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        return new WmiInlineMathModel(doc);

    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        ((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());

        // The function name is pushed before the superclass end handling runs, so that step runs
        // after the name is already on the parser.
        super.endAction(parser, inputSource);

    }
}
