/*
 * Writes MathML merror around the model's children, which the inherited processChildModels lets
 * the traversal export between the two tags.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Writes an <merror> element around the error's children.
 */
public class WmiMathMLErrorExportAction extends WmiMathMLExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("<merror>"); //$NON-NLS-1$
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("</merror>"); //$NON-NLS-1$
    }
}
