/*
 * Imports a named function element as a math operator token that starts with no text. When the
 * element ends, the tag name is turned into the operator's text, using the entity from the
 * parser's function name list when there is one and the raw tag name otherwise. The filled
 * operator model itself is then pushed as the applied function.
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
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;

public class WmiMathMLContentFunctionImportAction extends WmiMathMLImportAction {

    @Override
    public WmiModel createModel(WmiMathDocumentModel doc) {
        WmiMathContext context = new WmiMathContext( new WmiMathAttributeSet());

        // The empty text is filled in endAction, when the function's name is known.
        return WmiMathFactory.createMathOperatorToken(doc, "", context);

    }


    @Override
    public void endAction(WmiImportParser parser, Object inputSource)
        throws WmiNoReadAccessException, WmiNoWriteAccessException {

        try {
            // Assumes the active model is the operator token made by createModel.
            WmiMathOperatorModel function = (WmiMathOperatorModel)
                    ((WmiMathMLImportParser)parser).getActiveModel();
            String functionName = WmiMathMLImportParser.getOperatorEntity(WmiMathMLImportParser.functionNameList,
                inputSource.toString());
            // A null lookup means the name has no entry in the list. For example, a tag with no
            // listed entity is appended as its plain tag name.
            if(functionName != null){
                function.appendText(functionName);
            }
            else{
                // The fallback keeps the operator from staying empty for names the list does not
                // cover.
                function.appendText(inputSource.toString());
            }
            ((WmiMathMLImportParser)parser).pushApplyFunction(function);

        } catch (WmiNoWriteAccessException e) {
            WmiErrorLog.log(e);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        } catch (WmiNoReadAccessException e) {
            WmiErrorLog.log(e);
        }

        // The three access failures above are only logged, so the superclass end handling still
        // runs after a failed lookup or append.
        super.endAction(parser, inputSource);
    }
}
