/*
 * Builds a multiscript math model for an mmultiscripts element and records its superscriptshift
 * and subscriptshift attributes on it, setting a modified flag for each one the element carries.
 * Two nested actions create the marker models for the mprescripts and none children, which have no
 * contents of their own. createModel constructs the model while holding the document's write lock.
 * processAttributes lets the superclass handle the shared attributes first, then reads the model's
 * attribute set, adds the shifts and writes the set back.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.io.xml.WmiXMLBlockImportAction;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathMultiscriptModel;

import org.xml.sax.Attributes;

/**
 * An import action for handling the mmultiscripts mathml element
 */
public class WmiMathMLPresentationMmultiscriptsImportAction extends WmiMathMLImportAction {

    /**
     * A special action for mathml prescript elements, which have no contents.
     */
    public static class WmiMathMLPresentationMprescriptsImportAction extends WmiXMLBlockImportAction {

        @Override
        public WmiModel createModel(WmiMathDocumentModel doc) {
            return new WmiMathMultiscriptModel.WmiMathPrescriptModel(doc);
        }
    }

    /**
     * A special action for mathml none elements, which have no contents.
     */
    public static class WmiMathMLPresentationMnoneImportAction extends WmiXMLBlockImportAction {

        @Override
        public WmiModel createModel(WmiMathDocumentModel doc) {
            return new WmiMathMultiscriptModel.WmiMathNoneModel(doc);
        }
    }

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathMultiscriptModel m = null;

        try {
            // The lock is released in the finally block, so it is not left held if construction
            // throws.
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathMultiscriptModel(doc);

        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        super.processAttributes(parser, source, model);
        WmiAttributeSet charAttr = model.getAttributes();
        String superscriptShift = source.getValue("superscriptshift");
        // A shift the element lacks leaves both the set and the flags untouched; a present one
        // needs the model to be a WmiAbstractArrayCompositeMathModel for the flag cast.
        if (superscriptShift != null) {
            charAttr.addAttribute("superscriptshift", superscriptShift);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SUPERSCRIPTSHIFT_FLAG);
        }
        String subscriptShift = source.getValue("subscriptshift");
        if (subscriptShift != null) {
            charAttr.addAttribute("subscriptshift", subscriptShift);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SUBSCRIPTSHIFT_FLAG);
        }
        model.setAttributes(charAttr);
    }
}
