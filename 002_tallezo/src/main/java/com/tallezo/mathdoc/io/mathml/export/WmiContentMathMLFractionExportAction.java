/*
 * Wraps a fraction in an apply element with a divide operator; child models the formatter writes
 * between the two calls become its operands in child order.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;

import java.io.IOException;

public class WmiContentMathMLFractionExportAction extends WmiMathMLExportAction {

	
    public void openModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        target.writeBinary("<apply><divide/>");
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        target.writeBinary("</apply>");
    }

}
