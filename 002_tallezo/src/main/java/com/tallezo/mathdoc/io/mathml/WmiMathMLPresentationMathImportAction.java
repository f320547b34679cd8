/*
 * Handles the top-level math element by wrapping the imported math in a paragraph and finishing
 * the math model when the element closes. createModel builds a WmiMathWrapperModel inside a
 * WmiMathMLParagraphModel and returns the paragraph, not the wrapper, so the caller receives the
 * outer container. endAction asks the parser to update the math model before the base class end
 * handling runs.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMathMLParagraphModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiParagraphModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

public class WmiMathMLPresentationMathImportAction extends WmiMathMLImportAction
{
    /**
     * Public constant holding the name of the namespace declaration attribute.
     */
    public static final String ATTRIBUTE_XMLNS = "xmlns";

    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathWrapperModel m = null;
        WmiParagraphModel p = null;
        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathWrapperModel(doc);
            p = new WmiMathMLParagraphModel(doc);
            // If appendChild lacks write access, the exception is logged and the paragraph is
            // still returned, but without its wrapper child.
            p.appendChild(m);
        } catch (WmiNoWriteAccessException nwae) {
            WmiErrorLog.log(nwae);
        }
        finally {
            WmiModelLock.writeUnlock(doc);
        }

        return p;
    }
    
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updateMathModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }
}
