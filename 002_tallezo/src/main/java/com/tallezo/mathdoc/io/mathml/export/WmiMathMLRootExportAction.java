/*
 * Writes the <mroot> start and end tags for a root model, but writes neither when the model's
 * first child is an enclose model. openModel and closeModel each ask isEnclosed the same question
 * of the same model, so the two tags are either both written or both left out.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathEncloseModel;
import com.tallezo.mathdoc.model.math.WmiRootModel;

import java.io.IOException;

public class WmiMathMLRootExportAction extends WmiMathMLExportAction {
        
    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        if (!isEnclosed(model)) {
            formatter.writeBinary("<mroot>");
        }
    }
    
    
    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        if (!isEnclosed(model)) {
            formatter.writeBinary("</mroot>");
        }
    }

    // Roots whose first child is an enclose model are written without the <mroot> tag.
    private boolean isEnclosed(WmiModel model) {
        // Starts as false, so a model that cannot be read still gets its <mroot> tags.
        boolean enclose = false;
        try {
            // Callers must pass a WmiRootModel; any other model type fails this cast.
            WmiRootModel root = (WmiRootModel) model;
            
            if (root.getChild(0) instanceof WmiMathEncloseModel) {
                enclose = true;
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        return enclose;
    }
}
