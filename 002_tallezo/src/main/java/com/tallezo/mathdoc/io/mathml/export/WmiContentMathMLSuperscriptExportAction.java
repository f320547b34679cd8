package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

/**
 * Exports a superscript as an apply element whose operator comes from the semantic attribute, with
 * power as the default. For "inverse" and "transpose", openModel writes child 0 itself; for "exp"
 * it writes child 1 itself; in these three cases the formatter's child walk is switched off. For
 * power, both children are left to the formatter. Each openModel pushes "apply", so each
 * closeModel writes </apply> and restores child processing.
 */
public class WmiContentMathMLSuperscriptExportAction extends WmiMathMLExportAction {

    /**
     * Maps each recognised semantic to the operator element of the same name.
     */
    private static HashMap semanticMap = new HashMap();
    private boolean processChildren = true;
    private Stack tagStack = new Stack();

    static {
        semanticMap.put("inverse", "inverse");
        semanticMap.put("power", "power");
        semanticMap.put("transpose", "transpose");
        semanticMap.put("exp", "exp");
    }

    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            String token = (String)((WmiMathAttributeSet)model.getAttributesForRead()).getAttribute("Typesetting:-msemantics");
            String text = (String)semanticMap.get(token);
            // Example: semantic "foo" or no semantic gives <apply><power/>, with both children
            // then written by the formatter.
            if (text == null) {
                text = "power";
            }
            if (text.equals("inverse")) {
                tagStack.push("apply");
                target.writeBinary("<apply><inverse/>");
                ((WmiMathMLContentFormatter)target).processModel(((WmiSuperscriptModel)model).getChild(0));
                processChildren = false;
            } else { 
                tagStack.push("apply");
                target.writeBinary("<apply><" + text + "/>");
                try {
                    WmiSuperscriptModel sub = (WmiSuperscriptModel)model;
                    // Tests the raw token rather than the mapped text; since the map is the
                    // identity for these keys, both give the same result.
                    if ("exp".equals(token)) {
                        ((WmiMathMLContentFormatter)target).processModel(sub.getChild(1));
                        processChildren = false;
                    } else if ("transpose".equals(token)) {
                        ((WmiMathMLContentFormatter)target).processModel(sub.getChild(0));
                        processChildren = false;
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                }
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        // Every openModel pushes "apply", so this pop always yields a non-empty tag.
        String text = (String)tagStack.pop();
        if (!text.equals(""))
            target.writeBinary(" </" + text + ">");
        processChildren = true;
    }

    public boolean processChildModels() {
        return processChildren;
    }
}
