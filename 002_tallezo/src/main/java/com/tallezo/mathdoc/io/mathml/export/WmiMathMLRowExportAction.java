/*
 * Writes <mrow> and </mrow> around an inline math row, but leaves both out when the row only wraps
 * another row, so nesting does not produce doubled tags. openModel and closeModel each rerun
 * doExport on the same model, which keeps the start and end tags paired.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

import java.io.IOException;

public class WmiMathMLRowExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        if (doExport(model)) {
            formatter.writeBinary("<mrow>");
        }
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
        if (doExport(model)) {
            formatter.writeBinary("</mrow>");
        }
    }

    /**
     * Returns true when the tags should be written. Children [row] or [empty identifier, row,
     * empty identifier] give false, while two children such as [x, row] give true.
     */
    private boolean doExport(WmiModel model) {
        WmiInlineMathModel inline = (WmiInlineMathModel)model;
        boolean export = true;
        
        try {
            // Avoid double <mrow> tags: skip this row when it only wraps another row,
            // either alone or between two empty identifiers.
            if ((inline.getChildCount() == 1 && inline.getChild(0).getTag() == WmiModelTag.MATH_ROW)
                || (inline.getChildCount() == 3 && 
                    WmiModelUtil.isEmptyIdentifierModel(inline.getChild(0)) && 
                    (inline.getChild(1).getTag() == WmiModelTag.MATH_ROW) &&
                    WmiModelUtil.isEmptyIdentifierModel(inline.getChild(2)))) {
                export = false;
            }
        } catch (WmiNoReadAccessException e) {
            // A read failure leaves export at true, so the tags are still written.
            WmiErrorLog.log(e);
        }
        
        return export;
    }
}
