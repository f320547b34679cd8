/*
 * Imports an mfenced element by building an empty fenced model and copying its open, close,
 * separators and "Typesetting:-msemantics" attributes onto it. Each of the first three, when
 * present, also sets its own modified flag on the model, while the semantics attribute is stored
 * without a flag. Model creation holds the document write lock, released in finally. End handling
 * is inherited unchanged.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMfencedImportAction extends WmiMathMLImportAction
{
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        // Each model gets a fresh context backed by an empty attribute set.
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        WmiMathFencedModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            // The model starts with zero children. If the constructor throws
            // WmiInvalidModelInitializationException, the error is logged and null is returned.
            m = new WmiMathFencedModel(doc, new WmiModel[0], context);
        } catch (WmiInvalidModelInitializationException imie) {
            WmiErrorLog.log(imie);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);

        WmiMathFencedModel.WmiFencedAttributeSet charAttr = (WmiMathFencedModel.WmiFencedAttributeSet)model.getAttributes();

        String openFence = source.getValue("open");
        // Only attributes that are present are added and flagged. Absent ones are left untouched,
        // and their flags are not set.
        if (openFence != null) {
            charAttr.addAttribute("open", openFence);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.OPEN_FLAG);
        }

        String closeFence = source.getValue("close");
        if (closeFence != null) {
            charAttr.addAttribute("close", closeFence);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.CLOSE_FLAG);
        }

        String separators = source.getValue("separators");
        if (separators != null) {
            charAttr.addAttribute("separators", separators);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SEPARATORS_FLAG);
        }

        // This attribute is stored under its full name, including the prefix before the colon, and
        // sets no modified flag.
        String semantics = source.getValue("Typesetting:-msemantics");
        if (semantics != null) {
            charAttr.addAttribute("Typesetting:-msemantics", semantics);
        }

        model.setAttributes(charAttr);
    }
}
