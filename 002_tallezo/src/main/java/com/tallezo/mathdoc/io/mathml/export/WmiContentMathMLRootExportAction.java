/*
 * Exports a root as an apply element with a root operator. The operands are written by openModel
 * itself, child 1 first and then child 0, and processChildModels returns false so the formatter's
 * default child walk cannot change that order or write them twice.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;

import java.io.IOException;

public class WmiContentMathMLRootExportAction extends WmiMathMLExportAction {
    
    public void openModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        target.writeBinary("<apply><root/>");
        WmiRootModel rm = (WmiRootModel)model;
        ((WmiMathMLContentFormatter)target).processModel(rm.getChild(1));
        ((WmiMathMLContentFormatter)target).processModel(rm.getChild(0));
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        target.writeBinary("</apply>");
    }

    public boolean processChildModels() {
        return false;
    }

}
