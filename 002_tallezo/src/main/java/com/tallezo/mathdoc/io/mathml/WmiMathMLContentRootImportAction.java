package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiRootModel;

/**
 * <code>WmiMathMLContentRootImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentRootImportAction extends WmiMathMLImportAction {

	public WmiMathMLContentRootImportAction() {
		super();
	}

	/**
	 * Root model built with an empty attribute set in its math context.
	 */
	public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
		return new WmiRootModel(doc, context);
	}

	/**
	 * Registers the tag name as the applied function. The name is passed as a string here, where
	 * the operator action passes its model. This runs before the base end handling.
	 */
	public void endAction(WmiImportParser parser, Object inputSource)
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
				
		((WmiMathMLImportParser) parser).pushApplyFunction(inputSource.toString());		

		super.endAction(parser, inputSource);
	}	
	
	
}
