/*
 * Wraps each imported text line in a paragraph. beginAction creates a paragraph for the parser's
 * document and opens it as the active model. endAction closes the active model, which commits the
 * paragraph to its parent. The data argument is unused, and a null parser makes both steps do
 * nothing.
 */
package com.tallezo.mathdoc.io.text;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportAction;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiParagraphModel;

public class WmiTextParagraphImportAction implements WmiImportAction {

    protected WmiParagraphModel createModel(WmiImportParser parser) throws WmiNoReadAccessException,
        WmiNoWriteAccessException
    {
        return new WmiParagraphModel(parser.getDocument());
    }

    public void beginAction(WmiImportParser parser, Object data)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (parser != null)
        {
            WmiModel para = createModel(parser);
            parser.openModel(para);
        }
    }

    public void endAction(WmiImportParser parser, Object data)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (parser != null)
        {
            // Null closes whatever is active, so this matches beginAction only if every model
            // opened in between was closed.
            parser.closeModel(null);
        }
    }

}
