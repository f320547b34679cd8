/*
 * Imports a constant element: createModel makes an empty identifier token. When the element ends,
 * endAction looks up the string form of the input source in the parser's constant list and appends
 * the text found there to the active model, which it takes to be that identifier.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;

/**
 * Import the mathml token <constant> into the mathdoc</br>
 */
public class WmiMathMLContentConstantImportAction extends WmiMathMLImportAction
{
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathIdentifierToken(doc, "", context); //$NON-NLS-1$
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        try {
            // The cast requires the active model to be an identifier; any other model raises a
            // ClassCastException, which is not caught here.
            WmiIdentifierModel constant = (WmiIdentifierModel)((WmiMathMLImportParser)parser).getActiveModel();
            constant.appendText(WmiMathMLImportParser.getOperatorEntity(WmiMathMLImportParser.constantList, inputSource.toString()));
        }
        catch(WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }
        catch(WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }
        catch(WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }

        super.endAction(parser, inputSource);
    }

}
