package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * Import the mathml token <apply> into the mathdoc</br>
 */
public class WmiMathMLContentApplyImportAction extends WmiMathMLImportAction
{
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        return new WmiInlineMathModel(doc);
    }


    @Override
    public void beginAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // The cast requires the parser to be a WmiMathMLImportParser.
        WmiMathMLImportParser mathMLParser = (WmiMathMLImportParser)parser;

        // Tell the parser that an apply element starts
        mathMLParser.startApply();

        // The parser is told about the apply before the base action runs. In endAction it builds
        // the model before the base action ends, so the apply brackets its children.
        super.beginAction(parser, inputSource);
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if(parser != null) {
            WmiMathMLImportParser mathMLParser = (WmiMathMLImportParser)parser;

            // Let the parser build the model for the finished apply element
            mathMLParser.updateApplyModel();

            super.endAction(parser, inputSource);
        }
    }

}
