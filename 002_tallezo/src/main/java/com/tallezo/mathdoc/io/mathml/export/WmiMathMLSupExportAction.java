/*
 * Writes the MathML <msup> element for a superscript model, opening it with its attributes in
 * openModel and ending it with </msup> in closeModel.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

import java.io.IOException;

public class WmiMathMLSupExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        WmiSuperscriptModel superscript = (WmiSuperscriptModel)model;

        formatter.writeBinary("<msup");

        // Export the attributes.
        try {
            // Written before the closing ">" so the attributes land inside the start tag.
            formatter.writeText(exportAttributes(WmiSuperscriptModel.WmiSuperscriptAttributeSet.ATTRIBUTES,
                (WmiSuperscriptModel.WmiSuperscriptAttributeSet)superscript.getAttributes()));

            formatter.writeBinary(">");

        } catch (WmiNoReadAccessException nrae) {
            // A read failure is logged instead of thrown, so the export carries on and closeModel
            // still writes </msup>.
            WmiErrorLog.log(nrae);
        }
    }



    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        formatter.writeBinary("</msup>");
    }
}
