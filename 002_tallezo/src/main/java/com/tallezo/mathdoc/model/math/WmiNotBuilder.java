/*
 * Displays a prefix not applied to the single operand at dag child 0. The result is an inline row
 * of a "not" operator token, a half-em space and the operand model, with brackets added to the
 * operand when the precedence rules require them. createModel makes this builder the semantics of
 * the row it returns.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * The {@link WmiMathModel} builder for the prefix not operator
 */
public class WmiNotBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    public static final String NOT_OPERATOR = "not";
    private static final int TERM_INDEX = 0;

    public WmiMathModel createModel(Dag parentDag, WmiMathDocumentModel document, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiMathModel result = null;
        // Only the first child is read; any further children of the not dag are ignored.
        Dag arg = parentDag.getChild(TERM_INDEX);

        result = new WmiInlineMathModel(document);
        WmiAbstractArrayCompositeModel inline = (WmiAbstractArrayCompositeModel) result;

        // create operator token
        inline.appendChild(WmiMathFactory.createMathOperatorToken(document, NOT_OPERATOR, context));

        // operator will just need a space after it.
        WmiModel space = new WmiMathSpaceModel(document);
        // A fixed 0.5em gap separates the word from the operand, whatever the font size.
        space.addAttribute("width", "0.5em");
        inline.appendChild(space);

        WmiMathModel termModel = WmiMathFactory.createMath(document, arg, context);

        // Add brackets if needed
        if (WmiPrecedenceRules.areBracketsRequired(arg, parentDag)) {
            // The brackets wrap the operand after it is built and before it is appended, so
            // together they become the third child of the row.
            termModel = WmiMathFactory.addBrackets(termModel, context);
        }

        inline.appendChild(termModel);

        // Set this object's semantics for Dag conversion
        result.setSemantics(this);

        // Because the row's semantics is this builder, converting the row back to a dag goes
        // through this class's toDag.
        return result;
    }

    @Override
    public Dag toDag(WmiMathModel model) {
        return null;
    }
}
