/*
 * Imports a matrix row as a plain inline math container and uses the inherited end handling
 * unchanged.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

public class WmiMathMLContentMatrixRowImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        return new WmiInlineMathModel(doc);

    }
}
