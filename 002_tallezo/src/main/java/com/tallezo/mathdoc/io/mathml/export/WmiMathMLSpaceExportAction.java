/*
 * Writes a MathML <mspace> element from a space model's attributes, ending it in openModel with
 * "/>" as an empty element.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathSpaceModel;

import java.io.IOException;

public class WmiMathMLSpaceExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        WmiMathSpaceModel space = (WmiMathSpaceModel)model;

        formatter.writeBinary("<mspace");

        // Export the attributes.
        try {
            formatter.writeText(exportAttributes(WmiMathSpaceModel.WmiMathSpaceAttributeSet.ATTRIBUTES,
                (WmiMathSpaceModel.WmiMathSpaceAttributeSet)space.getAttributes()));
            
            // The element is self-closed here, which is why closeModel writes nothing.
            formatter.writeBinary("/>");
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
    }

    /**
     * Nothing to close: openModel has already ended the element, and writing </mspace> here as
     * well would produce an unmatched end tag.
     */
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        // no-op
    }

}
