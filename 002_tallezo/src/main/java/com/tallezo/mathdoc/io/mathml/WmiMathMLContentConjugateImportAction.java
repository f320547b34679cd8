/*
 * Imports a conjugate element as an over model; when the element ends, the string form of its
 * input source is passed to pushApplyFunction before the base endAction runs.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;

/**
 * Import the mathml token <conjugate> into the mathdoc</br>
 */
public class WmiMathMLContentConjugateImportAction extends WmiMathMLImportAction
{
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        return new WmiOverModel(doc);
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathMLImportParser mathMLParser = (WmiMathMLImportParser)parser;
        // This pushes a string rather than a model; a null inputSource would throw
        // NullPointerException here.
        mathMLParser.pushApplyFunction(inputSource.toString());
        super.endAction(parser, inputSource);
    }

}
