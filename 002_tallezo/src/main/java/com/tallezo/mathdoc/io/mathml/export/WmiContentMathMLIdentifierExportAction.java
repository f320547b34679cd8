/*
 * Writes an identifier either as a ci element, with an optional type attribute taken from its
 * semantic, or as a self-closing element named by the import parser's constant list when its text
 * matches a constant. Identifiers that are empty, or that are the first child of a parent whose
 * semantic is "function", produce no output at all. closeModel repeats the same skip and constant
 * checks, so it writes </ci> only when openModel wrote <ci. Read-access failures are logged rather
 * than thrown.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.io.mathml.WmiMathMLImportParser;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.WmiIdentifierModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.io.IOException;

public class WmiContentMathMLIdentifierExportAction extends WmiMathMLExportAction {

    public WmiContentMathMLIdentifierExportAction() {
    }

    public void openModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            // The same test runs in closeModel, so a skipped model gets neither an opening nor a
            // closing tag.
            if (skipModel(model))
                return;
            // Null means the text is not a known constant, so the identifier is written as a ci
            // element.
            String name = getConstantName((WmiIdentifierModel)model);
            if (name == null) { 
            	        target.writeBinary("<ci");
                String semantic = (String)((WmiMathAttributeSet)model.getAttributesForRead()).getAttribute("Typesetting:-msemantics");
                if (semantic != null && !semantic.equals(""))
                    target.writeBinary(" type='" + semantic + "'");
                target.writeBinary("> ");
                writeContents(target, ((WmiIdentifierModel)model).getTokenContents());
            }
            else {
                // A constant is written as a self-closing element; because closeModel repeats this
                // lookup, it writes no closing tag for it.
                target.writeBinary("<" + name + "/>");
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);        	
        }
    }
    
    public void closeModel(WmiExportFormatter target, WmiModel model) throws IOException {
        try {
            if (skipModel(model))
                return;
            if (getConstantName((WmiIdentifierModel)model) == null) 
            	        target.writeBinary(" </ci>");
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);        	
        }
    }

    /**
     * Skips a model when it is an empty identifier, or when it sits at index 0 of a parent whose
     * semantic attribute is "function". The instanceof check guards the cast, and parentType stays
     * "" for parents with other attribute sets, so the second rule cannot match for them.
     */
    private boolean skipModel(WmiModel model) throws WmiNoReadAccessException {
    	boolean doSkip = false;
        if (WmiModelUtil.isEmptyIdentifierModel(model))
            doSkip = true;
        WmiCompositeModel parent = model.getParent();
        String parentType = "";
        if (parent.getAttributes() instanceof WmiMathAttributeSet){
        	 parentType = (String)((WmiMathAttributeSet)parent.getAttributesForRead()).getAttribute("Typesetting:-msemantics");
        }
        if ("function".equals(parentType) && parent.indexOf(model) == 0)
        	        doSkip = true;
        return doSkip;
    }
    

    
    /**
     * A single character is first turned into its entity name; longer text is used as is. The
     * constant list is searched for the entity form "&name;" first, then for the bare name. For
     * example, "pi" is looked up as "&pi;" and then as "pi". A null result means neither form
     * matched.
     */
    private String getConstantName(WmiIdentifierModel model) throws WmiNoReadAccessException {
        String contents = model.getTokenContents();
        // get the mapped entity name for the contents of this model. If this "contents" is a single char entity, the entity name can be directly get by the mapper
        String name = contents.length() == 1 ? WmiMathEntityNameMapper.getEntityName(contents.charAt(0)) : contents;
        String operatorName = WmiMathMLImportParser.getOperatorName(WmiMathMLImportParser.constantList, "&" + name + ";");
        if (operatorName == null)
            operatorName = WmiMathMLImportParser.getOperatorName(WmiMathMLImportParser.constantList, name);
        return operatorName;
    }

}
