package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Writes an <menclose> element. The notation attribute carries the kind of enclosure (box,
 * radical, longdiv, ...), so it is written whenever the model has one.
 */
public class WmiMathMLEncloseExportAction extends WmiMathMLExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("<menclose"); //$NON-NLS-1$
        try {
            Object notation = model.getAttributesForRead().getAttribute("notation"); //$NON-NLS-1$
            if (notation != null) {
                formatter.writeText(" notation='" + notation + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        formatter.writeBinary(">"); //$NON-NLS-1$
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("</menclose>"); //$NON-NLS-1$
    }
}
