package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathStringModel;
import com.tallezo.util.WmiMathEntityNameMapper;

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

            // The quotes are characters (the import reads lquote='&lt;' as <), so a markup character
            // is written as a numeric reference and one above 127 that has an entity name as that
            // entity, as writeContents writes the text: through writeText an apostrophe would end
            // the attribute and U+201C would reach the byte encoder, and neither would read back.
            WmiMathStringModel.WmiMathStringAttributeSet quotes =
                (WmiMathStringModel.WmiMathStringAttributeSet)string.getAttributes();
            for (int i = 0; i < WmiMathStringModel.WmiMathStringAttributeSet.ATTRIBUTES.length; i++) {
                String name = WmiMathStringModel.WmiMathStringAttributeSet.ATTRIBUTES[i];
                Object value = quotes.getAttribute(name);
                // an empty quote is written too (enableExport refuses empty values): left out it
                // would read back as the default quote
                if (exportAttributes && (enableExport(name, value) || "".equals(value))) {
                    StringBuffer attr = new StringBuffer(" " + name + "='");
                    for (int j = 0; j < value.toString().length(); j++) {
                        char ch = value.toString().charAt(j);
                        String entityName = "&<>\"'".indexOf(ch) >= 0 ? "#" + (int) ch
                            : ch > 127 ? WmiMathEntityNameMapper.getEntityName(ch) : null;
                        attr.append(entityName != null ? "&" + entityName + ";" : String.valueOf(ch));
                    }
                    formatter.writeBinary(attr.append("'").toString());
                }
            }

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
