package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Empty handler for paragraph elements.
 *
 */
public class WmiMathMLParagraphExportAction extends WmiMathMLExportAction
{

    /**
     * Paragraphs add no MathML markup of their own, so both hooks write nothing.
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model)
    {
        // Do nothing
    }


    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
        // Do nothing
    }

}
