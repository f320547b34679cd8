package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Handler for the document element. The document adds no MathML markup of its own; each math
 * model inside it writes its own math element.
 */
public class WmiMathMLDocumentExportAction extends WmiMathMLExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model)
    {
        // Do nothing
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
        // Do nothing
    }
}
