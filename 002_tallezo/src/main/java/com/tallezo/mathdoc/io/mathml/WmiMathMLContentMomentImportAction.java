package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * <code>WmiMathMLContentMomentImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentMomentImportAction extends WmiMathMLImportAction {

    /**
     * Instantiates a new <code>WmiMathMLContentMomentImportAction</code>
     * object.
     */
    public WmiMathMLContentMomentImportAction() {
        super();
    }

    public WmiModel createModel(WmiMathDocumentModel doc) {
        // Plain inline container with no semantics attribute.
        return new WmiInlineMathModel(doc);
    }
    
    
    /**
     * The builder passes the element's tag name as inputSource, so that name is registered as the
     * applied function. This happens before super.endAction runs the base end handling.
     */
    public void endAction(WmiImportParser parser, Object inputSource)
    throws WmiNoReadAccessException, WmiNoWriteAccessException {
    	((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());
        super.endAction(parser, inputSource);

		
	}
    
}
