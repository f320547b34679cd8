/*
 * Writes the MathML <msubsup> element for a model carrying both a subscript and a superscript: the
 * start tag and its attributes in openModel, and </msubsup> in closeModel.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSubSupModel;

import java.io.IOException;

public class WmiMathMLSubSupExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        WmiSubSupModel subsup = (WmiSubSupModel)model;
        formatter.writeBinary("<msubsup");

        // Export the attributes.
        try {
            // The attribute keys come from the sub-sup attribute set, and the model's attributes
            // are cast to that set before they are written.
            formatter.writeText(exportAttributes(WmiSubSupModel.WmiSubSupAttributeSet.ATTRIBUTES,
                (WmiSubSupModel.WmiSubSupAttributeSet)subsup.getAttributes()));

            formatter.writeBinary(">");
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        formatter.writeBinary("</msubsup>");
    }
}
