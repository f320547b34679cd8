/*
 * Creates a phantom model for an mphantom element with an empty inline math model as its child at
 * index 0, and records its constraints attribute with a modified flag. When the element ends, it
 * has the MathML import parser update the phantom model before the superclass finishes.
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
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathPhantomModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMphantomImportAction extends WmiMathMLImportAction {

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathPhantomModel m = null;

        try {
            // A caught index or write access error is logged rather than thrown; the caller then
            // gets null if the model was never built, or the phantom without its child.
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathPhantomModel(doc);
            m.addChild(new WmiInlineMathModel(doc), 0);

        } catch (WmiModelIndexOutOfBoundsException miobe) {

            WmiErrorLog.log(miobe);

        } catch (WmiNoWriteAccessException nwae) {

            WmiErrorLog.log(nwae);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);
        WmiMathPhantomModel.WmiMathPhantomAttributeSet charAttr = (WmiMathPhantomModel.WmiMathPhantomAttributeSet)model.getAttributes();
        String constraint = source.getValue("constraints");
        // A missing constraints attribute leaves the set and flags unchanged.
        if (constraint != null) {
            charAttr.addAttribute("constraints", constraint);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(
                WmiAbstractArrayCompositeMathModel.CONSTRAINTS_FLAG);
        }
        model.setAttributes(charAttr);
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // With a null parser nothing runs; an index error from updatePhantomModel is logged and
        // super.endAction still follows.
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updatePhantomModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }
}
