package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Import the mathml token <annotation> into the mathdoc</br>
 */
public class WmiMathMLContentAnnotationImportAction extends WmiMathMLImportAction
{
    /**
     * Returning null means no model is created for an annotation element.
     */
    @Override
    public WmiModel createModel(WmiMathDocumentModel doc)
    {
        return null;
    }
}
