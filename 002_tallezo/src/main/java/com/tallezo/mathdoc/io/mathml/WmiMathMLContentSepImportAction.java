package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * <code>WmiMathMLContentSepImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentSepImportAction extends WmiMathMLImportAction {

	public WmiMathMLContentSepImportAction() {
		super();
	}

	/**
	 * No model is built for a sep element.
	 */
	public WmiModel createModel(WmiMathDocumentModel doc) {
		return null;
	}


	/**
	 * Neither registers an applied function nor calls super.endAction, so the base end handling
	 * never runs for sep.
	 */
	public void endAction(WmiImportParser parser, Object inputSource)
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
	}

}
