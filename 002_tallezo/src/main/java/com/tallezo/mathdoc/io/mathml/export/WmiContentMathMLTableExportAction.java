/*
 * Wraps a table in a matrix element; its rows are written between the two calls by the formatter.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class WmiContentMathMLTableExportAction extends WmiMathMLExportAction {

	
    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        target.writeBinary("<matrix>");
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        target.writeBinary("</matrix>");
    }

}
