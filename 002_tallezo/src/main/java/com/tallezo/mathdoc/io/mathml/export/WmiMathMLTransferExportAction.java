package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Handler for transfer models, the copied fragments of a selection. The fragment adds no markup
 * of its own: its children are written as they are, and the caller wraps the result in a math
 * element when it needs one.
 */
public class WmiMathMLTransferExportAction extends WmiMathMLExportAction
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
