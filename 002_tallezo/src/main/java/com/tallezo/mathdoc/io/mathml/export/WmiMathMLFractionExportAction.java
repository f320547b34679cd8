/*
 * Writes a fraction model as a MathML mfrac element. openModel writes the start tag with the
 * attributes named in ATTR_NAMES, and closeModel writes the end tag.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiFractionModel;

import java.io.IOException;

public class WmiMathMLFractionExportAction extends WmiMathMLExportAction
{

    public WmiMathMLFractionExportAction()
    {
    }

    @Override
    public void openModel(WmiExportFormatter formatter, WmiModel m)
        throws IOException
    {
        WmiFractionModel fraction = (WmiFractionModel)m;

        formatter.writeBinary("<mfrac"); //$NON-NLS-1$
        try {
            // Unlike the fenced export, the attribute string is written with writeText rather than
            // writeBinary.
            formatter.writeText(this.exportAttributes(WmiFractionModel.WmiFractionAttributeSet.ATTR_NAMES, (WmiFractionModel.WmiFractionAttributeSet)fraction.getAttributes()));
           formatter.writeBinary(">"); //$NON-NLS-1$
        }
        catch (WmiNoReadAccessException e) {
            // A read-access failure is only logged, leaving '<mfrac' without its '>'.
            WmiErrorLog.log(e);
        }
    }

    @Override
    public void closeModel(WmiExportFormatter formatter, WmiModel m)
        throws IOException
    {
        formatter.writeBinary("</mfrac>"); //$NON-NLS-1$
    }

}
