package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * <code>WmiMathMLContentMomentAboutImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentMomentAboutImportAction extends
		WmiMathMLImportAction {

	public WmiMathMLContentMomentAboutImportAction() {
		super();
	}

	/**
	 * Builds an inline math model tagged with the momentabout semantics. If the attribute cannot
	 * be written, the error is only logged and the model is returned without the tag.
	 */
	public WmiModel createModel(WmiMathDocumentModel doc) {
	    WmiInlineMathModel momentabout = new WmiInlineMathModel(doc);
	    try {
			momentabout.addAttribute("Typesetting:-msemantics", "momentabout");
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		}
		return momentabout;
	}
}
