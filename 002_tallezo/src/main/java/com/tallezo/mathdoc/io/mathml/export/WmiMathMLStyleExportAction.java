package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathStyleModel;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

import java.io.IOException;

/**
 * Writes an <mstyle> element, leaving out the tag names when the style is the first child of a
 * wrapper model (the math export's mstyle start tag, left open for it, takes its attributes).
 */
public class WmiMathMLStyleExportAction extends WmiMathMLExportAction {

    public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        try {
            // The attributes and the closing ">" are written whether or not the tag name was.
            if (!(model.getParent() instanceof WmiMathWrapperModel && model.getParent().getChild(0) == model)) {
                formatter.writeBinary("<mstyle");
            }
            formatter.writeText(exportAttributes(WmiMathStyleModel.WmiMathStyleAttributeSet.ATTRIBUTES,
                    (WmiMathStyleModel.WmiMathStyleAttributeSet)model.getAttributes()));
            formatter.writeBinary(">");
        } catch (WmiNoReadAccessException nrae) {
            WmiErrorLog.log(nrae);
        }
        
        
    }

    public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException
    {
        try {
            // Uses the same parent test as openModel, so the end tag is left out exactly when the
            // start tag name was.
            if (!(model.getParent() instanceof WmiMathWrapperModel && model.getParent().getChild(0) == model)) {
                formatter.writeBinary("</mstyle>");
            }
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }
    }
    
    /**
     * Checks to see if the given attribute should be exported. Null values
     * and the "background" and "mathbackground" attributes are not exported.
     * 
     * @param attributeName the attribute to check
     * @param value the value of the attribute
     * @return if the attribute should be exported
     */
    protected boolean enableExport(String attributeName, Object value) {
        // Background colours are never copied to the exported style.
        if (value != null 
            && attributeName != "background"
            && attributeName != "mathbackground") {
            return true;
        }
        
        return false;
    }

}
