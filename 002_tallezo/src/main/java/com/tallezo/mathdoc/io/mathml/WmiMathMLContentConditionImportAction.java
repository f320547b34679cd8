/*
 * Builds the model for a condition element: an inline math row tagged with condition as its
 * Typesetting:-msemantics value.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * Import the mathml token <condition> into the mathdoc</br>
 */
public class WmiMathMLContentConditionImportAction extends WmiMathMLImportAction
{
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiInlineMathModel m = new WmiInlineMathModel(doc);
        try {
            m.addAttribute("Typesetting:-msemantics", "condition"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch(WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }

        return m;
    }
}
