/*
 * Exports a subscript in one of three forms chosen by the semantic attribute. "integer" becomes a
 * cn element whose base attribute is the subscript number and whose content is the base's text.
 * "log" becomes a logbase element wrapping only the subscript. Any other semantic becomes an apply
 * with a selector, and the formatter then writes the children. A per-instance stack records which
 * closing tag to write, and a flag tells the formatter whether to walk the children; closeModel
 * resets that flag.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

public class WmiContentMathMLSubscriptExportAction extends WmiMathMLExportAction {

    /**
     * Maps semantics to the closing tag name. "log" maps to "", so no closing tag follows the
     * logbase element.
     */
    private static HashMap semanticMap = new HashMap();
    /**
     * Holds the value processChildModels reports between openModel and closeModel; it persists on
     * the instance until reset.
     */
    private boolean processChildren = true;
    private Stack tagStack = new Stack();

    static {
        semanticMap.put("integer", "cn");
        semanticMap.put("log", "");
    }

    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            WmiSubscriptModel sub = (WmiSubscriptModel)model;
            WmiMathModel base = (WmiMathModel)sub.getChild(0);
            WmiMathModel subscript = (WmiMathModel)sub.getChild(1);
            String token = (String)((WmiMathAttributeSet)model.getAttributesForRead()).getAttribute("Typesetting:-msemantics");
            // A missing or unmapped semantic falls back to "apply", matching the <apply> written
            // in the final branch.
            String text = ((String)semanticMap.get(token) != null ? (String)semanticMap.get(token) : "apply");
            if (text != null) {
                tagStack.push(text);
            } 
            if ("integer".equals(token)) {
                // Example: subscript token "2" writes <cn type='integer' base='2'>, then the
                // base's text, and closeModel later writes </cn>. The subscript must be a
                // WmiNumericModel.
                target.writeBinary("<cn type='"+token+"' base='" +
                    ((WmiNumericModel)subscript).getTokenContents() + "'>");
            } else if ("log".equals(token)) {
                target.writeBinary("<logbase>");
                ((WmiMathMLContentFormatter)target).processModel(subscript);
                target.writeBinary("</logbase>");
                // The base child is not written at all in the log case, because the formatter is
                // told to skip the children.
                processChildren = false;
            } else {
                target.writeBinary("<apply><selector/>");
            }
            // Only the "integer" semantic maps to "cn"; its content is the base's raw text, so the
            // children are not walked.
            if (text.equals("cn")) {
                target.writeBinary(((WmiAbstractMathTokenModel)base).getAllText());
                processChildren = false;
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }

    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            // The stack is popped only when the model is not an empty identifier per WmiModelUtil.
            if (!WmiModelUtil.isEmptyIdentifierModel(model)) {
                String text = (String)tagStack.pop();
                if (!text.equals(""))
                    target.writeBinary(" </" + text + ">");
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
        // Resetting here means the next model handled by this instance starts with child
        // processing enabled again.
        processChildren = true;
    }

    public boolean processChildModels() {
        return processChildren;
    }
}
