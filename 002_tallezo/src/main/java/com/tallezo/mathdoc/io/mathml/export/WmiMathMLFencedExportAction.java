/*
 * Writes a fenced math model as a MathML mfenced element. openModel casts the model, writes the
 * start tag with open, close and separators attributes taken from the model's fenced attribute
 * set, and closeModel writes the end tag, so the two calls must pair up around the element's
 * content.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.html.WmiHTMLFormatter;
import com.tallezo.mathdoc.model.WmiAbstractArrayAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;

import java.io.IOException;

public class WmiMathMLFencedExportAction extends WmiMathMLExportAction
{
    /**
     * Set by each openModel call and read only there.
     */
    private WmiMathFencedModel fenced = null;

    public WmiMathMLFencedExportAction()
    {
    }

    @Override
    public void openModel(WmiExportFormatter formatter, WmiModel m)
        throws IOException
    {
        this.fenced = (WmiMathFencedModel) m;

        formatter.writeBinary("<mfenced"); //$NON-NLS-1$
        try {
            // The key list is not consulted by the override below, so null is passed.
            // The fences are kept as entity references (&lfloor;), as operators are: writeText would write their '&' as &amp;
            StringBuffer attributes = new StringBuffer();
            // The attribute string is built first, then passed through makeHTMLSafe into a second
            // buffer, which is written raw.
            WmiMathFormatter.makeHTMLSafe(this.exportAttributes((String[])null, (WmiMathFencedModel.WmiFencedAttributeSet)this.fenced.getAttributesForRead()), attributes);
            formatter.writeBinary(attributes.toString());
            formatter.writeBinary(">"); //$NON-NLS-1$
        }
        catch (WmiNoReadAccessException e) {
            // On a read-access failure only the log entry is made, so neither the attributes nor
            // '>' are written.
            WmiErrorLog.log(e);
        }
    }

    @Override
    protected String exportAttributes(String[] exportableAttributesList, WmiAbstractArrayAttributeSet attributeSet)
    {
        WmiMathFencedModel.WmiFencedAttributeSet fencedAttrSet = (WmiMathFencedModel.WmiFencedAttributeSet)attributeSet;
        final StringBuffer buffer = new StringBuffer();

        // When the inherited exportAttributes flag is false, an empty string is returned and the
        // tag gets no attributes.
        if (exportAttributes) {
            // A null translation falls back to the MathML default, so if all three are null the
            // result is " open='(' close=')' separators=','".
            String open = WmiHTMLFormatter.translateAttribute(fencedAttrSet.getLeftFence());
            if (open == null) {
                open = "("; //$NON-NLS-1$
            }

            String close = WmiHTMLFormatter.translateAttribute(fencedAttrSet.getRightFence());
            if (close == null) {
                close = ")"; //$NON-NLS-1$
            }

            String separators = WmiHTMLFormatter.translateAttribute( fencedAttrSet.getSeparator() );
            if (separators == null) {
                separators = ","; //$NON-NLS-1$
            }

            // Each value is single-quoted, with a leading space to part it from the tag name and
            // the previous attribute.
            buffer.append(" open='" + open + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(" close='" + close + "'"); //$NON-NLS-1$ //$NON-NLS-2$
            buffer.append(" separators='" + separators + "'"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return buffer.toString();
    }

    @Override
    public void closeModel(WmiExportFormatter formatter, WmiModel m)
        throws IOException
    {
        formatter.writeBinary("</mfenced>"); //$NON-NLS-1$
    }

}
