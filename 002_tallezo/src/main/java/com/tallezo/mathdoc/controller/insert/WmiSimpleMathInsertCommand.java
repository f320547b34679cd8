/*
 * Abstract base for MathML insert commands that turn their markup into a single operator token.
 */
package com.tallezo.mathdoc.controller.insert;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;

public abstract class WmiSimpleMathInsertCommand extends WmiInsertMathMLCommand {

    public WmiSimpleMathInsertCommand(String commandString) {
        super(commandString);
    }

    public WmiSimpleMathInsertCommand(String commandString, boolean createNewMath) {
        super(commandString, createNewMath);
    }

    /**
     * The token is created in the target model's document, using the given math context, with the
     * markup passed to the factory unchanged.
     */
    public WmiMathModel createInsertedModel(String markup, WmiModel targetModel, WmiMathContext context) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        WmiMathDocumentModel doc = targetModel.getDocument();
        return WmiMathFactory.createMathOperatorToken(doc, markup, context);
    }
    
}
