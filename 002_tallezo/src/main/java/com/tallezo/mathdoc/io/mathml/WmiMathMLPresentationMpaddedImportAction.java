/*
 * Creates a padded model for an mpadded element with an empty inline math model as its first
 * child, and copies its width, height, depth and lspace attributes. When the element ends, it has
 * the MathML import parser update the padded model before the superclass finishes. These four
 * attributes are copied only when present and set no modified flag.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathPaddedModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMpaddedImportAction extends WmiMathMLImportAction {

    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathPaddedModel m = null;

        try {
            // Both caught exceptions are logged and not rethrown, so the method returns what m
            // holds at that point: null if construction was not reached, or the padded model
            // without its inline child if adding it failed. The finally block runs writeUnlock in
            // every case.
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathPaddedModel(doc);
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
        WmiMathPaddedModel.WmiMathPaddedAttributeSet charAttr = (WmiMathPaddedModel.WmiMathPaddedAttributeSet)model.getAttributes();

        String width = source.getValue("width");
        if (width != null) {
            charAttr.addAttribute("width", width);
        }

        String height = source.getValue("height");
        if (height != null) {
            charAttr.addAttribute("height", height);
        }

        String depth = source.getValue("depth");
        if (depth != null) {
            charAttr.addAttribute("depth", depth);
        }

        String lspace = source.getValue("lspace");
        if (lspace != null) {
            charAttr.addAttribute("lspace", lspace);
        }

        model.setAttributes(charAttr);
    }

    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // A null parser skips the update and the superclass endAction; an index error from the
        // update is logged and the superclass still runs.
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updatePaddedModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }
}
