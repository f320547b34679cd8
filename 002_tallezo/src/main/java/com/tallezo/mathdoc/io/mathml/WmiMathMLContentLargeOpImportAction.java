/*
 * Imports limit, product and sum elements as an under-over layout whose base, under and over slots
 * all start as empty identifier tokens. When the element ends, the tag name is pushed as the
 * applied function. Then, for these three names only, the base slot is swapped for an operator
 * token holding the matching symbol entity.
 */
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
import com.tallezo.mathdoc.model.math.WmiUnderOverModel;
import com.tallezo.mathdoc.model.mathml.WmiMathMLTag;

public class WmiMathMLContentLargeOpImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {

        WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());


        // All three slots share one context object and start empty, so the limit and bound content
        // can fill them later.
        WmiUnderOverModel underOver = new WmiUnderOverModel(doc, WmiMathFactory.createMathIdentifierToken(doc, "", context),
                                                       WmiMathFactory.createMathIdentifierToken(doc, "", context),
                                                       WmiMathFactory.createMathIdentifierToken(doc, "", context),
                                                       context);


        return underOver;
    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        ((WmiMathMLImportParser)parser).pushApplyFunction(inputSource.toString());

        try {

            // The replacement tokens are built in the parser's document, the same one the
            // under-over model belongs to.
            WmiMathDocumentModel doc = parser.getDocument();

            WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());
            // Assumes the active model is still the under-over model made by createModel. Child
            // index 0 is its base slot, the first token passed to the constructor.
            WmiUnderOverModel underOver = (WmiUnderOverModel)
                    ((WmiMathMLImportParser)parser).getActiveModel();

            // Replace the empty base token with a math operator for the large operator

            if(inputSource.toString().equals(WmiMathMLTag.LIMIT.getName()))
                underOver.replaceChild(WmiMathFactory.createMathOperatorToken(doc, "&lim;", context), 0);

            else if(inputSource.toString().equals(WmiMathMLTag.PRODUCT.getName()))
                underOver.replaceChild(WmiMathFactory.createMathOperatorToken(doc, "&Pi;", context), 0);

            else if(inputSource.toString().equals(WmiMathMLTag.SUM.getName()))
                underOver.replaceChild(WmiMathFactory.createMathOperatorToken(doc, "&Sigma;", context), 0);

        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }

        // Runs even when a replacement failed and was logged, and for tag names that matched no
        // branch, in which case the base slot stays an empty identifier.
        super.endAction(parser, inputSource);

    }
}
