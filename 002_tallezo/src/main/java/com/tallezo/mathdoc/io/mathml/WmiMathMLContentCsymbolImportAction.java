/*
 * Imports a csymbol element as an identifier token that starts out empty. When the element ends,
 * an active model that is an inline row is unwrapped: its first child is removed from the row and
 * becomes the active model. The result is then passed to pushApplyFunction.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;

/**
 * Import the mathml token <csymbol> into the mathdoc</br>
 */
public class WmiMathMLContentCsymbolImportAction extends WmiMathMLImportAction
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
        WmiMathMLImportParser mathmlParser = (WmiMathMLImportParser)parser;
        WmiModel active = mathmlParser.getActiveModel();
        
        // Unlike the ci import, this does not cast the child to a math model and sets no semantics
        // attribute.
        if (active instanceof WmiInlineMathModel) {
            try {
                WmiModel newActive = ((WmiInlineMathModel)active).getChild(0);
                ((WmiInlineMathModel)active).removeChild(newActive);
                active = newActive;
                mathmlParser.setActiveModel(active);
            }
            catch(WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
        mathmlParser.pushApplyFunction(active);
        super.endAction(parser, inputSource);
    }

}
