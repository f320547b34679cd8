package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * <code>WmiMathMLContentSelectorImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentSelectorImportAction extends
		WmiMathMLImportAction {

	public WmiMathMLContentSelectorImportAction() {
		super();
	}

	/**
	 * Plain inline container with no semantics attribute.
	 */
	public WmiModel createModel(WmiMathDocumentModel doc) {
		return new WmiInlineMathModel(doc);
	}

	/**
	 * The tag name is registered as the applied function before super.endAction runs.
	 */
	public void endAction(WmiImportParser parser, Object inputSource)
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());
        
        super.endAction(parser, inputSource);
	}

}
