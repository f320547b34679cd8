/*
 * Writes a number token as a cn element and picks its type attribute from the semantic attribute
 * and the token text. closeModel writes </cn> only when WmiModelUtil does not report the model as
 * an empty identifier. Read-access failures are logged.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiNumericModel;

import java.io.IOException;

public class WmiContentMathMLNumericExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            WmiNumericModel nm = (WmiNumericModel) model;
            target.writeBinary("<cn");
            String text = nm.getTokenContents();
            WmiMathAttributeSet mas = (WmiMathAttributeSet) nm.getAttributesForRead();
            // A missing semantic becomes "", so the equals test below needs no null check.
            String semantic = (mas.getAttribute("Typesetting:-msemantics") != null ? (String)mas.getAttribute("Typesetting:-msemantics") : "");
            // The semantic "constant" takes precedence over any inspection of the text.
            if (semantic.equals("constant")){
            	        target.writeBinary(" type='constant'");
            } else if (text.indexOf(".") > -1) { 
            	        target.writeBinary(" type='real'");
            } else {
                try {
                    Integer.parseInt(text);  // is this text a number?
                    target.writeBinary(" type='integer'");
                } catch (NumberFormatException nfe) {
                    // nil op;
                }
            }
            target.writeBinary("> ");
            
            writeContents(target, text);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            if (!WmiModelUtil.isEmptyIdentifierModel(model))
                target.writeBinary(" </cn>");
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }

}
