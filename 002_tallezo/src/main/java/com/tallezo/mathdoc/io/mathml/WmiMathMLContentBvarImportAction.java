/*
 * Builds the model for a bvar element: an inline math row whose Typesetting:-msemantics attribute
 * is set to bound-variable.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * Import the mathml token <bvar> into the mathdoc</br>
 */
public class WmiMathMLContentBvarImportAction extends WmiMathMLImportAction
{
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        WmiInlineMathModel m = new WmiInlineMathModel(doc);
        try {
            m.addAttribute("Typesetting:-msemantics", "bound-variable"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        catch(WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        }

        return m;
    }

}
