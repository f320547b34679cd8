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

import org.xml.sax.Attributes;

/**
 * <code>WmiMathMLContentTendsToImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentTendsToImportAction extends
		WmiMathMLImportAction {

	private static final String TYPE = "type";
	private static final String ABOVE = "above";
	/**
	 * Overwritten from every start tag; empty when the attribute is missing.
	 */
	private String type = "";
	
	public WmiMathMLContentTendsToImportAction() {
		super();
	}

	public WmiModel createModel(WmiMathDocumentModel doc) {
		 WmiMathContext context = new WmiMathContext(new WmiMathAttributeSet());
		 // The arrow starts as &RightArrow; so endAction can replace it by that text's length.
		 return WmiMathFactory.createMathOperatorToken(doc, "&RightArrow;", context);
	}

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		type = (source.getValue(TYPE) != null) ? source.getValue(TYPE) : "";
    }
    
	public void endAction(WmiImportParser parser, Object inputSource)
	throws WmiNoReadAccessException, WmiNoWriteAccessException {
		
		((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());
		
		// Only type="above" changes the arrow. The replaced range is offset 0 to 12, the length of
		// "&RightArrow;", so it assumes the token text is still exactly what createModel set.
		if (type.equals(ABOVE)) {
			try {
				WmiMathOperatorModel arrow = (WmiMathOperatorModel)((WmiMathMLImportParser)parser).getActiveModel();
				arrow.replaceText("&LowerRightArrow;", 0, "&RightArrow;".length());
			} catch (WmiModelIndexOutOfBoundsException e) {
				WmiErrorLog.log(e);
			}
		}
		
		super.endAction(parser, inputSource);
	}

}
