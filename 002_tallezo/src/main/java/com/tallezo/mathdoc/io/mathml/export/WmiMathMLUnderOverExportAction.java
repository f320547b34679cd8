/*
 * Exports an under-over model as a MathML munderover element: openModel writes the start tag with
 * the model's attributes, and closeModel writes the matching end tag around the element's content.
 */
package com.tallezo.mathdoc.io.mathml.export;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.io.WmiExportFormatter;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;

import java.io.IOException;

public class WmiMathMLUnderOverExportAction extends WmiMathMLExportAction {
	/**
	 * Writes out the opening '<munderover>' tag along with the attributes
	 * of the model.
	 * 
	 */
	public void openModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
		// The model must be a WmiUnderOverModel, or this cast throws ClassCastException.
		WmiUnderOverModel underOver = (WmiUnderOverModel)model;
		formatter.writeBinary("<munderover");
				
		// A read-access failure is logged, not thrown, so the attributes and the closing '>' are
		// both skipped.
		try {
			formatter.writeText(exportAttributes(WmiUnderOverModel.WmiUnderOverAttributeSet.ATTRIBUTES, (WmiUnderOverModel.WmiUnderOverAttributeSet)underOver.getAttributes()));
			formatter.writeBinary(">");
		}
		catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
	}

	public void closeModel(WmiExportFormatter formatter, WmiModel model) throws IOException {
		formatter.writeBinary("</munderover>");
	}
}
