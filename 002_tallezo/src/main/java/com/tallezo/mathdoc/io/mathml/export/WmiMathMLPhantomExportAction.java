package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Handles the export of mphantom elements to a MathML presentation formatter.
 *
 */
public class WmiMathMLPhantomExportAction extends WmiMathMLExportAction
{

    /**
     * mphantom takes no attributes here, so the whole start tag is written at once and the model
     * is not read.
     */
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("<mphantom>"); //$NON-NLS-1$
    }


    /**
     * Ends the element that openModel started.
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("</mphantom>"); //$NON-NLS-1$
    }
}
