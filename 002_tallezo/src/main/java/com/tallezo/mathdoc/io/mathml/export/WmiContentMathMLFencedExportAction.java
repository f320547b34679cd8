/*
 * Writes the opening and closing content-markup element for a fenced expression, chosen by the
 * model's "Typesetting:-msemantics" attribute through a static lookup table. Each openModel call
 * pushes exactly one entry onto a per-instance stack: either an element name, or an empty string
 * when the semantic is unmapped. closeModel pops that entry to decide which closing tag to write,
 * so calls must pair up in nested order. Intervals also get a closure attribute worked out from
 * the left and right fence tokens.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathFencedModel;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

public class WmiContentMathMLFencedExportAction extends WmiMathMLExportAction {

    /**
     * Maps semantic values to element names. "multiset" maps to "set", so although it opens with a
     * type attribute, it still closes with </set>.
     */
    private static HashMap semanticMap = new HashMap();
    /**
     * Holds one entry per model that is currently open; an empty string means no element was
     * written for that model.
     */
    private Stack tagStack = new Stack();

    static {
        semanticMap.put("list", "list");
        semanticMap.put("interval", "interval");
        semanticMap.put("vector", "vector");
        semanticMap.put("set", "set");
        semanticMap.put("multiset", "set");
    }

    public void openModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        String token = (String)((WmiMathAttributeSet)model.getAttributesForRead()).getAttribute("Typesetting:-msemantics");
        String text = (String)semanticMap.get(token);
        if (text != null) {
            tagStack.push(text);
            if (text.equals("interval")) {
                target.writeBinary("<" + text);
                WmiMathFencedModel fm = (WmiMathFencedModel)model;
                String left = ((WmiMathOperatorModel)fm.getModelForLeft()).getTokenContents();
                String right = ((WmiMathOperatorModel)fm.getModelForRight()).getTokenContents();
                // Worked cases: both fences null, or "(" with ")", give closure='open'; "(" with
                // "]" gives 'open-closed'; "[" with ")" gives 'closed-open'. "[" with "]" matches
                // no branch, so no closure attribute is written.
                if (left == null && right == null || "(".equals(left) && ")".equals(right))
                    target.writeBinary(" closure='open'");
                else if ("(".equals(left) && "]".equals(right))
                    target.writeBinary(" closure='open-closed'");
                else if ("[".equals(left) && ")".equals(right))
                    target.writeBinary(" closure='closed-open'");
                target.writeBinary(">");
            } else if ("multiset".equals(token)) {
                target.writeBinary("<set type='multiset'>");
            } else {
                target.writeBinary("<" + text + ">");
            }
        }
        else {
            // An empty entry keeps the stack balanced, so the matching closeModel still pops this
            // model's entry and writes nothing.
            tagStack.push("");
        }
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws WmiNoReadAccessException, IOException {
        // Pops the entry pushed by the openModel for this same model, which relies on strict
        // nesting of open and close calls.
        String text = (String)tagStack.pop();
        if (!text.equals(""))
            target.writeBinary(" </" + text + ">");
    }

}
