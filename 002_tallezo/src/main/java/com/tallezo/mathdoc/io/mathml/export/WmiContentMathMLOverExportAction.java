/*
 * Exports an over-decorated expression as a conjugate applied to its first child. openModel writes
 * child 0 itself, and processChildModels returns false so the formatter does not write the
 * children again; children after index 0 are never written.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiOverModel;

import java.io.IOException;

public class WmiContentMathMLOverExportAction extends WmiMathMLExportAction {
    
    public void openModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        target.writeBinary("<apply><conjugate/>");
        WmiOverModel om = (WmiOverModel)model;
        ((WmiMathMLContentFormatter)target).processModel(om.getChild(0));
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        target.writeBinary("</apply>");
    }

    public boolean processChildModels() {
        return false;
    }

}
