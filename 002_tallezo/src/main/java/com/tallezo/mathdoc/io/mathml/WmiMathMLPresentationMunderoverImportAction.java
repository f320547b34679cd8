/*
 * Imports MathML munderover elements into WmiUnderOverModel instances. createModel builds the
 * model under the document write lock, passing three null arguments and a context over a fresh
 * WmiUnderOverAttributeSet. processAttributes copies accentunder and accent into the model's
 * attribute set and flags each one as modified. endAction has the parser complete the model
 * through updateUnderOverModel.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMunderoverImportAction extends WmiMathMLImportAction{
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiUnderOverModel.WmiUnderOverAttributeSet());
        WmiUnderOverModel m = null;
        // The lock is released in finally whether or not the constructor throws.
        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiUnderOverModel(doc, null, null, null, context);
        }
        finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        super.processAttributes(parser, source, model);
        // Requires the model's attribute set to be a WmiUnderOverAttributeSet; the set is edited
        // in place and then set back on the model.
        WmiUnderOverModel.WmiUnderOverAttributeSet charAttr = (WmiUnderOverModel.WmiUnderOverAttributeSet)model.getAttributes();
        String accentUnder = source.getValue("accentunder");
        if (accentUnder != null) {
            charAttr.addAttribute("accentunder", accentUnder);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ACCENTUNDER_FLAG);
        }

        // Both accent values are stored exactly as written, without lowercasing, and each one sets
        // its own modified flag.
        String accent = source.getValue("accent");
        if (accent != null) {
            charAttr.addAttribute("accent", accent);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ACCENT_FLAG);
        }
        model.setAttributes(charAttr);
    }

    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Skipped entirely without a parser; otherwise an index error from the update is logged
        // and super.endAction still runs after it.
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updateUnderOverModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }
}
