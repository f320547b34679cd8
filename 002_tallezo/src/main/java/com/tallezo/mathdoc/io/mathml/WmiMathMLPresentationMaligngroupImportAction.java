/*
 * Creates the model for a maligngroup element and records its optional groupalign attribute during
 * MathML import. createModel allocates an empty WmiMathAlignGroupModel under the document write
 * lock, which is released in finally. processAttributes copies groupalign after the base class has
 * handled the shared attributes. endAction passes control to the base class only when a parser is
 * supplied.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathAlignGroupModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMaligngroupImportAction extends WmiMathMLImportAction
{
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathAlignGroupModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathAlignGroupModel(doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return m;
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // With a null parser nothing happens, so the base end handling is skipped entirely.
        if (parser != null) {
            super.endAction(parser, inputSource);
        }
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiMathAlignGroupModel.WmiMathAlignGroupAttributeSet charAttr = (WmiMathAlignGroupModel.WmiMathAlignGroupAttributeSet)model.getAttributes();

        String groupalign = source.getValue("groupalign");
        // groupalign is stored as the raw string with no checking of its value, and nothing is
        // added when it is absent.
        if (groupalign != null) {
            charAttr.addAttribute("groupalign", groupalign);
        }

        model.setAttributes(charAttr);
    }
}
