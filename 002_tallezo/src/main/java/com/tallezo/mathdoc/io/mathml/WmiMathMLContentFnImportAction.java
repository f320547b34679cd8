/*
 * Imports an fn element as an inline math container; when it ends, the parser rebuilds the
 * function model through updateFnModel before the shared end handling runs.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

public class WmiMathMLContentFnImportAction extends WmiMathMLImportAction {
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        return new WmiInlineMathModel(doc);
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        ((WmiMathMLImportParser)parser).updateFnModel();

        // The parser's update runs first, so the superclass works on the result that update
        // leaves.
        super.endAction(parser, inputSource);

    }
}
