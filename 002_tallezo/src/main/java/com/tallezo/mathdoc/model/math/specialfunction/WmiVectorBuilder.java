/*
 * Renders vector constructor calls as their arguments joined by a separator inside angle brackets.
 * Calls named "<|>" or its back-quoted form use "|" between elements and every other name uses
 * ",". The brackets are the plain "<" and ">" when the context uses proc rules, and angle-bracket
 * entities otherwise. shouldBeUsed requires only that the call Dag has a non-null child at index
 * 1.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;

public class WmiVectorBuilder extends WmiAbstractSpecialFunctionBuilder {
	private static final String ROW_VECTOR = "<|>";
    private static final String QUOTED_ROW_VECTOR = "`<|>`";

    private static final String VECTOR_LEFT_BRACKET = "&LeftAngleBracket;";
    private static final String VECTOR_RIGHT_BRACKET = "&RightAngleBracket;";
    private static final String PROC_VECTOR_LEFT_BRACKET = "<";
    private static final String PROC_VECTOR_RIGHT_BRACKET = ">";

    private static final String ROW_VECTOR_OP = "|";
    private static final String COLUMN_VECTOR_OP = ",";

    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
    	WmiInlineMathModel result = new WmiInlineMathModel(doc);

        // Example: "<|>" with arguments a and b gives a|b, while any other name gives a,b.
        String theOp = ",";
        if (funcName.equals(ROW_VECTOR) || funcName.equals(QUOTED_ROW_VECTOR)) {
        	theOp = "|";
		}

        // A separator goes only between elements, none after the last; with no arguments the
        // brackets enclose an empty model.
        for (int i = 0; i < argParent.getLength(); i++) {
			result.appendChild(WmiMathFactory.createMath(doc, argParent.getChild(i), context));
            if (i < argParent.getLength() - 1) {
                result.appendChild(WmiMathFactory.createMathOperatorToken(doc, theOp, context));
            }
        }

        WmiMathModel container;

		if (context.useProcRules()) {
			container = WmiMathFactory.addBrackets(result, PROC_VECTOR_LEFT_BRACKET, PROC_VECTOR_RIGHT_BRACKET, context);
		} else {
			container = WmiMathFactory.addBrackets(result, VECTOR_LEFT_BRACKET, VECTOR_RIGHT_BRACKET, context);
		}

    	return container;
    }

    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        // The superclass check and the context are not consulted here; a present argument sequence
        // is enough.
        if (dag.getLength() > 1 && dag.getChild(1) != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
}
