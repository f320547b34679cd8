/*
 * Creates an inline math model for an mrow element under the document's write lock and copies its
 * Typesetting:-msemantics attribute. At the element's end, it has the MathML import parser update
 * the row model before the superclass endAction runs. After the attribute is added,
 * processAttributes updates the model under an update lock.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMrowImportAction extends WmiMathMLImportAction {

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiInlineMathModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiInlineMathModel(doc);

        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // need to do this so that we pick up all of children before
        // we let the super copy them, at which point it's too late.
        if (parser != null) {
            
            ((WmiMathMLImportParser)parser).updateRowModel();
            
            // Unlike the other actions here, updateRowModel is not wrapped in a catch, so any
            // exception it throws skips the superclass endAction.
            super.endAction(parser, inputSource);
        }
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);
        WmiMathAttributeSet charAttr = (WmiMathAttributeSet)model.getAttributes();
               
        String semantics = source.getValue("Typesetting:-msemantics");
        // Only a present attribute is copied; no modified flag is set for it.
        if (semantics != null) {
            charAttr.addAttribute("Typesetting:-msemantics", semantics);
        }
        
        model.addAttributes(charAttr);

        // The update is skipped if updateLock returns false; an update access failure is logged
        // and the lock is released in finally.
        if (WmiModelLock.updateLock(model, true)) {
            try {

                model.update(null);
            } catch (WmiNoUpdateAccessException nuae) {
                WmiErrorLog.log(nuae);
            } finally {
                WmiModelLock.updateUnlock(model);
            }
        }


    }

}
