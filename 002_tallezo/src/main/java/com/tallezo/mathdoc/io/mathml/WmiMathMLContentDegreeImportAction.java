/*
 * Creates the inline math container for a degree element and tags it with the msemantics value
 * degree, so later handling can tell this container apart from other inline containers.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

public class WmiMathMLContentDegreeImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        WmiInlineMathModel m = new WmiInlineMathModel(doc);

        try{

            // A write-access failure here is only logged, and the untagged model is still returned
            // to the caller.
            m.addAttribute("Typesetting:-msemantics", "degree");

        } catch (WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }

        return m;
    }
}
