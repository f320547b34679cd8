/*
 * Writes a MathML maction element: the start tag with any actiontype and selection the model
 * holds, then the children through the default traversal, then the end tag.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

/**
 * Writes an <maction> element with its actiontype and selection attributes around the action's
 * children.
 */
public class WmiMathMLActionExportAction extends WmiMathMLExportAction
{
    /**
     * Each of these names is written when its value is non-null, with no check against a default.
     */
    private static final String[] ATTRIBUTES = {"actiontype", "selection"}; //$NON-NLS-1$ //$NON-NLS-2$

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("<maction"); //$NON-NLS-1$
        // A failed read is logged rather than thrown, and '>' is still written, so the children
        // land after a complete start tag.
        try {
            WmiAttributeSet attrs = model.getAttributesForRead();
            for (int i = 0; i < ATTRIBUTES.length; i++) {
                Object value = attrs.getAttribute(ATTRIBUTES[i]);
                if (value != null) {
                    formatter.writeText(" " + ATTRIBUTES[i] + "='" + value + "'"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            }
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        formatter.writeBinary(">"); //$NON-NLS-1$
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("</maction>"); //$NON-NLS-1$
    }
}
