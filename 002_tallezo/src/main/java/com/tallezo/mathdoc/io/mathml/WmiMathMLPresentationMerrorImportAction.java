/*
 * Creates the empty error model for an merror element under the document write lock, released in
 * finally. Attribute and end handling come unchanged from WmiMathMLImportAction.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.math.WmiMathErrorModel;

public class WmiMathMLPresentationMerrorImportAction extends WmiMathMLImportAction
{
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiMathErrorModel m = null;

        try {
            WmiModelLock.writeLock(doc, true);
            m = new WmiMathErrorModel(doc);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }

        return m;
    }
}
