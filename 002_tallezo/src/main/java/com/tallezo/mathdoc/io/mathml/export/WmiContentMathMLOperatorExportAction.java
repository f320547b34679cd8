package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;

import java.io.IOException;

public class WmiContentMathMLOperatorExportAction extends WmiMathMLExportAction {

	
    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            //check if we should skip
            WmiCompositeModel parent = model.getParent();
            String semantic = null;
            int index = parent.indexOf(model);
            if (parent.getAttributes() instanceof WmiMathAttributeSet){
            	        semantic = (String)((WmiMathAttributeSet)parent.getAttributesForRead()).getAttribute("Typesetting:-msemantics");
            }
            // Operators at these positions write nothing. For an infix parent with children a, +,
            // b, - and c, the operators at index 1 and 3 are skipped.
            boolean skip = ("function".equals(semantic) ||
                ((semantic == "prefix" || semantic == "log") && index == 0) ||
                (semantic == "infix" && index % 2 == 1) ||
                (semantic == "postfix" && index == 1)) ? true : false;

            if (!skip){
                
                    String displayText = ((WmiMathOperatorModel) model).getSemanticLabel();
                // The semantic label is mapped through constantList. When it is unmapped, the
                // label itself becomes the element name.
                String name = WmiMathMLImportParser.getOperatorName(WmiMathMLImportParser.constantList,displayText);
                if (name == null)
                    target.writeBinary("<" +displayText + "/>");
                else 
                    target.writeBinary("<" + name + "/>");
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }

    /**
     * Operators are written as empty elements, so there is nothing to close.
     */
    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
    }

}
