/*
 * Wraps the whole exported expression in a math root element that declares the MathML namespace;
 * the formatter writes the children between the two calls.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class WmiContentMathMLMathExportAction extends WmiMathMLExportAction {

    public static final String NAME_SPACE = "http://www.w3.org/1998/Math/MathML";
	
    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        target.writeBinary("<math xmlns='" + NAME_SPACE + "'>");
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        target.writeBinary("</math>");
    }

}
