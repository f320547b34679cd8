/*
 * Imports MathML munder elements into WmiUnderModel instances. createModel builds the bare model,
 * and processAttributes adds any accentunder value to the model's existing attribute set and marks
 * the model modified. endAction then has the import parser complete the model through
 * updateUnderModel.
 */
package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiUnderModel;

import org.xml.sax.Attributes;

public class WmiMathMLPresentationMunderImportAction extends WmiMathMLImportAction {
    public WmiModel createModel(WmiMathDocumentModel doc) {
        // Since we are going to handle the child indices in terms of creating
        // records for them in the endAction, we don't need to use the
        // WmiMathContext here.
        return new WmiUnderModel(doc);
    }

    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        super.processAttributes(parser, source, model);
        // The model's current attribute set is edited and then set back, so it must already be a
        // WmiUnderAttributeSet or the cast fails.
        WmiUnderModel.WmiUnderAttributeSet charAttr = (WmiUnderModel.WmiUnderAttributeSet)model.getAttributes();
        String accentUnder = source.getValue("accentunder");
        if (accentUnder != null) {
            // The value is stored exactly as written, with no lowercasing.
            charAttr.addAttribute("accentunder", accentUnder);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.ACCENTUNDER_FLAG);
        }
        model.setAttributes(charAttr);
    }

    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Without a parser nothing is done. An index error from updateUnderModel is only logged,
        // and the base end step still runs.
        if (parser != null) {
            try {
                ((WmiMathMLImportParser)parser).updateUnderModel();
            } catch (WmiModelIndexOutOfBoundsException miobe) {
                WmiErrorLog.log(miobe);
            }
            super.endAction(parser, inputSource);
        }
    }

}
