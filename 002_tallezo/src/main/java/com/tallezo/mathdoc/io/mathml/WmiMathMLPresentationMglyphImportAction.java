/*
 * Imports an mglyph element as a glyph token model with a single-space text and copies its alt,
 * fontfamily and index attributes, flagging each one that is present. It extends the token import
 * action, so the token-level attribute handling in super.processAttributes runs first. The created
 * model is also kept in field m, so the last glyph built by this action object stays reachable
 * from it.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathGlyphModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMglyphImportAction extends WmiMathMLTokenImportAction
{
    /**
     * Overwritten on each createModel call, so it always refers to the most recently created
     * glyph.
     */
    WmiMathGlyphModel m = null;

    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        try {
            WmiModelLock.writeLock(doc, true);
            // Starts with a single space as text and a fresh attribute set. Model creation holds
            // the document write lock, released in finally.
            m = new WmiMathGlyphModel(doc, " ", new WmiMathGlyphModel.WmiMathGlyphAttributeSet());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        
        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiMathGlyphModel.WmiMathGlyphAttributeSet charAttr = (WmiMathGlyphModel.WmiMathGlyphAttributeSet)model.getAttributes();

        String altName = source.getValue("alt");
        if (altName != null) {
            charAttr.addAttribute("alt", altName);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.ALT_FLAG);
        }

        String fontFamily = source.getValue("fontfamily");
        if (fontFamily != null) {
            charAttr.addAttribute("fontfamily", fontFamily);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.FONT_FAMILY_FLAG);
        }

        String index = source.getValue("index");
        // index is kept as a string and not parsed, so a non-numeric value is stored as given.
        if (index != null) {
            charAttr.addAttribute("index", index);
            ((WmiAbstractMathTokenModel)model).setModifiedFlag(WmiAbstractMathTokenModel.INDEX_FLAG);
        }

        model.setAttributes(charAttr);
    }
}
