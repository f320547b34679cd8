package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

/**
 * <code>WmiMathMLContentSuperscriptImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentSuperscriptImportAction extends WmiMathMLImportAction {

    /**
     * Instantiates a new <code>WmiMathMLContentSuperscriptImportAction</code>
     * object.
     */
    public WmiMathMLContentSuperscriptImportAction() {
        super();
    }

    public WmiModel createModel(WmiMathDocumentModel doc) {
        return new WmiSuperscriptModel(doc);
    }

    public void endAction(WmiImportParser parser, Object inputSource)
    throws WmiNoReadAccessException, WmiNoWriteAccessException {
				
		((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());

		WmiMathModel active = (WmiMathModel)((WmiMathMLImportParser)parser).getActiveModel();
		// Only these four element names get a semantics attribute of the same name; any other tag
		// leaves the superscript model untagged.
		if (inputSource.toString().equals("inverse")) {
			active.addAttribute("Typesetting:-msemantics", "inverse");
		} else if (inputSource.toString().equals("power")) {
			active.addAttribute("Typesetting:-msemantics", "power");
		}else if (inputSource.toString().equals("transpose")) {
			active.addAttribute("Typesetting:-msemantics", "transpose");
		} else if (inputSource.toString().equals("exp")) {
			active.addAttribute("Typesetting:-msemantics", "exp");
		}
		
    
        super.endAction(parser, inputSource);
	}

}
