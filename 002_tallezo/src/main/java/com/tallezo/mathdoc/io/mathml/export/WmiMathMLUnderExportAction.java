package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;

import java.io.IOException;

/**
 * <code>WmiMathMLUnderExportAction</code> handles the export of
 * Under expressions into MathML.
 * 
 */
public class WmiMathMLUnderExportAction extends WmiMathMLExportAction {
	/**
	 * Writes out the opening 'munder' tag along with the attributes
	 * of the model.
	 * 
	 */
	public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
		// Throws ClassCastException unless the model is a WmiUnderModel.
		WmiUnderModel under = (WmiUnderModel)model;
		formatter.writeBinary("<munder");
		
		try {
			// Attribute text goes inside the start tag, so it must be written before ">".
			formatter.writeText(exportAttributes(WmiUnderModel.WmiUnderAttributeSet.ATTRIBUTES, (WmiUnderModel.WmiUnderAttributeSet)under.getAttributes()));
			formatter.writeBinary(">");
		}
		catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
	}
	
	/**
	 * Must match the tag opened in openModel. The base and underscript children are written
	 * between the two.
	 */
	public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
		formatter.writeBinary("</munder>");
	}
}
