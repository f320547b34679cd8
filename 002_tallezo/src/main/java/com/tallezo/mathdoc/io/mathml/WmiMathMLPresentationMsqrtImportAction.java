/*
 * Builds the square-root model for an msqrt element and, when the element closes, has the MathML
 * import parser finish that model before the inherited end-of-element handling runs. createModel
 * holds the document's write lock only while the model is constructed, and endAction casts the
 * parser to WmiMathMLImportParser.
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
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiRootModel;

/**
 * WmiImportAction class to create a WmiSquareRootModel and branch off
 * the attributes defined in the <msqrt> element.
 *      
 */
public class WmiMathMLPresentationMsqrtImportAction extends WmiMathMLImportAction {


    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        WmiRootModel.WmiSquareRootModel m = null;
        try {
            WmiModelLock.writeLock(doc, true);
            // The root begins with an empty inline math model as its body and a context built on a
            // fresh default math attribute set.
            m =  new WmiRootModel.WmiSquareRootModel(doc,
                        new WmiInlineMathModel(doc),
                        context);
        } catch (WmiNoWriteAccessException e) {
            // m is only assigned once the constructor returns, so if locking or construction is
            // refused this returns null; the finally block still runs first.
            return m;
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
        return m;
    }

    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A null parser skips both the square-root update and the superclass end handling.
        if (parser != null)
        {
           try
           {
               ((WmiMathMLImportParser)parser).updateSquareRootModel();
           }
           catch (WmiModelIndexOutOfBoundsException miobe)
           {
               // Index errors from the update are logged instead of thrown, so super.endAction
               // below still runs.
               WmiErrorLog.log(miobe);
           }
           super.endAction(parser, inputSource);
        }

    }
}
