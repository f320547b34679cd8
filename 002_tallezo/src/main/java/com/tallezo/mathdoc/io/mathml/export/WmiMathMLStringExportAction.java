package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;

import java.io.IOException;

/**
 * Writes an <ms> element whose text is the token without its surrounding quote marks.
 */
public class WmiMathMLStringExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        WmiMathStringModel string = (WmiMathStringModel)model;

        formatter.writeBinary("<ms");

        // Export the attributes.
        try {
            formatter.writeText(exportAttributes(WmiMathAttributeSet.MATHML_ATTR_KEYS,
                (WmiMathAttributeSet)string.getAttributes()));

            formatter.writeText(exportAttributes(WmiMathStringModel.WmiMathStringAttributeSet.ATTRIBUTES,
                (WmiMathStringModel.WmiMathStringAttributeSet)string.getAttributes()));

            // Export the content, trimming the quotes.
            String contents = string.getTokenContents();
            formatter.writeBinary(">");

            // The default assumes one-character quotes on each side when no attribute set can be
            // read.
            int left = 1, right = 1;
            WmiMathStringModel.WmiMathStringAttributeSet attrs =
                (WmiMathStringModel.WmiMathStringAttributeSet)string.getAttributesForRead();
            if (attrs != null) {
                left = attrs.getLeftQuote().length();
                right = attrs.getRightQuote().length();
            }

            // Removes the quote lengths from each end, e.g. a 5-character token with 1-character
            // quotes keeps characters 1 to 3. The token must be at least as long as both quotes
            // together.
            writeContents(formatter, contents.substring(left, contents.length() - right));

        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        formatter.writeBinary("</ms>");
    }

}
