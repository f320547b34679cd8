package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * MathML sqrt exporter.
 *
 */
public class WmiMathMLSqrtExportAction extends WmiMathMLExportAction
{

    /**
     * Takes no attributes, so the model is not read.
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        // Write the "<msqrt>" tag.
        formatter.writeBinary("<msqrt>"); //$NON-NLS-1$
    }


    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        // Write the "</msqrt>" tag.
        formatter.writeBinary("</msqrt>"); //$NON-NLS-1$
    }
}
