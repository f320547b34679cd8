/*
 * Writes a math model as one empty malignmark element, adding an edge attribute only when the
 * model has one, so closeModel has nothing left to write.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Writes an empty <malignmark/> element with its edge attribute.
 */
public class WmiMathMLAlignMarkExportAction extends WmiMathMLExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("<malignmark"); //$NON-NLS-1$
        // A read failure is only logged, so the element is still closed below and the export goes
        // on without the edge attribute.
        try {
            Object edge = model.getAttributesForRead().getAttribute("edge"); //$NON-NLS-1$
            if (edge != null) {
                formatter.writeText(" edge='" + edge + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        formatter.writeBinary("/>"); //$NON-NLS-1$
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
    }
}
