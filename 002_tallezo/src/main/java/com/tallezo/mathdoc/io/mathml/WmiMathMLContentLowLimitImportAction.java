/*
 * Creates the inline math container for a lowlimit element and tags it with the msemantics value
 * lowlimit.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;

public class WmiMathMLContentLowLimitImportAction extends WmiMathMLImportAction {
   @Override
   public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiInlineMathModel m = new WmiInlineMathModel(doc);

        try{

            // If the write fails, it is logged and the model comes back without the tag.
            m.addAttribute("Typesetting:-msemantics", "lowlimit");

        } catch (WmiNoWriteAccessException e){
            WmiErrorLog.log(e);
        }

        return m;
    }

}
