/*
 * Writes the <msub> start tag with the subscript model's attributes in openModel and </msub> in
 * closeModel, so output produced between the two calls becomes the element's content.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;

import java.io.IOException;

public class WmiMathMLSubExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        // The model must be a WmiSubscriptModel; the cast fails for any other type.
        WmiSubscriptModel subscript = (WmiSubscriptModel)model;

        formatter.writeBinary("<msub");

        // Export the attributes.
        try {
            formatter.writeText(exportAttributes(WmiSubscriptModel.WmiSubscriptAttributeSet.ATTRIBUTES,
                (WmiSubscriptModel.WmiSubscriptAttributeSet)subscript.getAttributes()));

            formatter.writeBinary(">");
            
        } catch (WmiNoReadAccessException nrae) {
            // On a read failure the exception is logged rather than thrown, and closeModel still
            // writes </msub>.
            WmiErrorLog.log(nrae);
        }        
    }
    
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        formatter.writeBinary("</msub>");
    }
}
