package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;

/**
 * <code>WmiMathMLContentOperatorImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentOperatorImportAction extends
		WmiMathMLImportAction {

    /**
     * Instantiates a new <code>WmiMathMLContentOperatorImportAction</code>
     * object.
     */
    public WmiMathMLContentOperatorImportAction() {
        super();
    }

    /**
     * The operator starts with empty text; endAction fills in the element name.
     */
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
        return WmiMathFactory.createMathOperatorToken(doc, "", context);
    }
    
    
    public void endAction(WmiImportParser parser, Object inputSource)
    throws WmiNoReadAccessException, WmiNoWriteAccessException {
		// Append the element name to the operator and register it as the applied function
		try {
			// inputSource is the tag name, so an element such as plus yields an operator whose
			// text is "plus". The cast needs the active model to be an operator token.
			WmiMathOperatorModel operator = (WmiMathOperatorModel)((WmiMathMLImportParser)parser).getActiveModel();
			String op = inputSource.toString();
			
			operator.appendText(op);
			((WmiMathMLImportParser)parser).pushApplyFunction(operator);
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		} catch (WmiModelIndexOutOfBoundsException e) {
			WmiErrorLog.log(e);
		} catch (WmiNoReadAccessException e) {
			WmiErrorLog.log(e);
		}
        
        // Write, index and read failures above are logged rather than thrown, so the base end
        // handling still runs.
        super.endAction(parser, inputSource);
	}
}
