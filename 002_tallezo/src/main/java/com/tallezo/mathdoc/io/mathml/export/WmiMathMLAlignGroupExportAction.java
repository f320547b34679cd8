/*
 * Writes MathML maligngroup as a self-closed element, with attributes taken from the model's
 * align-group attribute set and filtered through exportAttributes.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAlignGroupModel;

import java.io.IOException;

/**
 * Writes an empty <maligngroup/> element with its groupalign attribute.
 */
public class WmiMathMLAlignGroupExportAction extends WmiMathMLExportAction
{
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        formatter.writeBinary("<maligngroup"); //$NON-NLS-1$
        try {
            // The cast needs the model to hold a WmiMathAlignGroupAttributeSet; the text is empty
            // when attribute export is off or no attribute passes enableExport.
            formatter.writeText(exportAttributes(WmiMathAlignGroupModel.WmiMathAlignGroupAttributeSet.ATTRIBUTES,
                (WmiMathAlignGroupModel.WmiMathAlignGroupAttributeSet)model.getAttributesForRead()));
        } catch (WmiNoReadAccessException nrae) {
            // Logged, not thrown, so the tag still gets closed.
            WmiErrorLog.log(nrae);
        }
        // The element closes itself here, so closeModel writes nothing.
        formatter.writeBinary("/>"); //$NON-NLS-1$
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model)
    {
    }
}
