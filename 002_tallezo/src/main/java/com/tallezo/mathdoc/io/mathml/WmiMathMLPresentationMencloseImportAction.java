/*
 * Imports an menclose element. It creates the enclose model under the document write lock,
 * released in finally, and copies the notation attribute onto it. On close it asks the parser to
 * update the enclose model before the base class end handling runs.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathEncloseModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMencloseImportAction extends WmiMathMLImportAction
{
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathEncloseModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathEncloseModel(doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return m;
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A null parser skips both the enclose update and the base end handling.
        if (parser != null) {
            ((WmiMathMLImportParser)parser).updateEncloseModel();
            super.endAction(parser, inputSource);
        }
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiMathEncloseModel.WmiMathEncloseAttributeSet charAttr = (WmiMathEncloseModel.WmiMathEncloseAttributeSet)model.getAttributes();

        String notation = source.getValue("notation");
        // notation is kept as one raw string. A list such as "box circle" is stored as that single
        // value and not split.
        if (notation != null) {
            charAttr.addAttribute("notation", notation);
        }

        model.setAttributes(charAttr);
    }
}
