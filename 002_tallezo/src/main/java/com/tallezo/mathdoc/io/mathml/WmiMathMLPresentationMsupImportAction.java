package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

import org.xml.sax.Attributes;

/**
 * WmiImportAction class to create a WmiSuperscriptModel and branch off
 * the attributes defined in the &lt;msup/&gt; element.
 *      
 */
public class WmiMathMLPresentationMsupImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        // The model is created without taking the document write lock.
        return new WmiSuperscriptModel(doc);
    }

    /**
     * Process the MathML attributes that the WmiSuperscriptModel can have.
     *
     * @param parser the import parser
     * @param source            the attributes that describe the model
     * @param model             the model model to which the attributes will be
     *                          added
     */

    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // A null attribute source skips all processing, including the superclass call, so the
        // model's attributes stay as they are.
        if (source != null)
        {
            super.processAttributes(parser, source, model);
            String superscriptShift;
            WmiSuperscriptModel.WmiSuperscriptAttributeSet charAttr = (WmiSuperscriptModel.WmiSuperscriptAttributeSet) model.getAttributes();
            // superscriptshift is stored verbatim with flag 2. msubsup uses the same value for
            // this attribute.
            if ((superscriptShift = source.getValue(
                    "superscriptshift")) != null)
            {
                charAttr.addAttribute("superscriptshift", superscriptShift);
                ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SUPERSCRIPTSHIFT_FLAG);
            }
            model.setAttributes(charAttr);
        }
    }

	@Override
	public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
      // A null parser skips both the superscript update and the superclass endAction.
      if (parser != null) {
        try {
          ((WmiMathMLImportParser)parser).updateSuperscriptModel();
        } catch (WmiModelIndexOutOfBoundsException miobe) {
          // An index error from the update is logged, and the superclass endAction still runs.
          WmiErrorLog.log(miobe);
        }
        super.endAction(parser, inputSource);
      }
	} 

}
