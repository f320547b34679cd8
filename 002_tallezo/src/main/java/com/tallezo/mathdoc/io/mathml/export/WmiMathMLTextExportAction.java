package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathTextModel;

import java.io.IOException;

/**
 * Exports a text token as MathML mtext. The token contents are written as part of the start tag
 * rather than as child models.
 */
public class WmiMathMLTextExportAction extends WmiMathMLExportAction {
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        WmiMathTextModel text = (WmiMathTextModel)model;
        
        // The text contents are written together with the opening tag.
        formatter.writeBinary("<mtext");

        try {
            String contents = text.getTokenContents();
            
            formatter.writeText(exportAttributes(WmiMathAttributeSet.MATHML_ATTR_KEYS, (WmiMathAttributeSet)text.getAttributes()));
            // The contents come straight after the start tag, made safe for markup as in the other
            // tokens. The end tag is left to closeModel.
            formatter.writeBinary(">");
            writeContents(formatter, contents);

        }
        catch (WmiNoReadAccessException e) {
            // Logged only, so a read failure does not stop the export.
            WmiErrorLog.log(e);
        }
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        formatter.writeBinary("</mtext>");
    }
}
