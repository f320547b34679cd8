/*
 * Imports an mi element as an identifier token built by WmiMathFactory with empty text and a fresh
 * math context. Its definesCharAttributes returns true.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;

public class WmiMathMLPresentationMiImportAction extends WmiMathMLTokenImportAction
{
    protected boolean definesCharAttributes()
    {
        return true;
    }

    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathIdentifierToken(doc, "", context);
    }
}
