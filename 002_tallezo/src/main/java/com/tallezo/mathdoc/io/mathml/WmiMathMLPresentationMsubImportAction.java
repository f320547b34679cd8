package com.tallezo.mathdoc.io.mathml;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.io.WmiImportParser;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeMathModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiSubscriptModel;

import org.xml.sax.Attributes;

/**
 * WmiImportAction class to create a WmiSubscriptModel and branch off
 * the attributes defined in the &lt;msub/&gt; element.
 *      
 */
public class WmiMathMLPresentationMsubImportAction extends WmiMathMLImportAction {

	/**
	 * Unlike the other creators here, this constructor is called without taking the document write
	 * lock.
	 */
	@Override
	public WmiModel createModel(WmiMathDocumentModel doc) {
        return new WmiSubscriptModel(
                doc);
    }

    /**
     * Process the MathML attributes that the WmiSubscriptModel can have.
     *
     * @param parser the import parser
     * @param source            the attributes that describe the model
     * @param model             the model model to which the attributes will be
     *                          added
     */

    @Override
    public void processAttributes(WmiImportParser parser, Attributes source, WmiModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        super.processAttributes(parser, source, model);
        String subscriptShift;
        WmiSubscriptModel.WmiSubscriptAttributeSet charAttr = (WmiSubscriptModel.WmiSubscriptAttributeSet) model.getAttributes();
        // subscriptshift is stored verbatim and raises modified flag 1. msubsup uses the same flag
        // for the same attribute.
        if ((subscriptShift = source.getValue("subscriptshift")) != null) {
            charAttr.addAttribute("subscriptshift", subscriptShift);
            ((WmiAbstractArrayCompositeMathModel)model).setModifiedFlag(WmiAbstractArrayCompositeMathModel.SUBSCRIPTSHIFT_FLAG);
         }
        // Writes the updated set back to the model.
        model.setAttributes(charAttr);
    }

    @Override
    public void endAction(WmiImportParser parser, Object inputSource) throws WmiNoReadAccessException, WmiNoWriteAccessException {
      // A null parser skips both the subscript update and the superclass endAction.
      if (parser != null) {
        try {
          ((WmiMathMLImportParser)parser).updateSubscriptModel();
        } catch (WmiModelIndexOutOfBoundsException miobe) {
          // An index error from the update is logged, not rethrown. The superclass endAction still
          // runs afterwards.
          WmiErrorLog.log(miobe);
        }
        super.endAction(parser, inputSource);
      }
    }

}
