package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

/**
 * <code>WmiMathMLContentUpLimitImportAction</code> defines a model
 * build to bridge between the parser and the model construction.  The
 * class has only the knowledge of how to construct the model, and is
 * not necessarily aware of how much data will be supplied.
 * 
 */
public class WmiMathMLContentUpLimitImportAction extends
		WmiMathMLImportAction {

    /**
     * Instantiates a new <code>WmiMathMLContentUpLimitImportAction</code>
     * object.
     */
    public WmiMathMLContentUpLimitImportAction() {
        super();
    }

    /**
     * Inline container tagged with the uplimit semantics. A write failure is only logged, and the
     * model is returned without the tag.
     */
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiInlineMathModel m = new WmiInlineMathModel(doc);
        try {
			m.addAttribute("Typesetting:-msemantics", "uplimit");
		} catch (WmiNoWriteAccessException e) {
			WmiErrorLog.log(e);
		}
		return m;
    }
    
}
