/*
 * Renders a call under a lower-cased name. The name becomes an identifier token, and the whole
 * argument sequence becomes one math model placed beside it; for example, Sin applied to x
 * displays as sin(x).
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiInlineMathModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;

public class WmiLowerCaseBuilder extends WmiAbstractSpecialFunctionBuilder
{

    private static final int FUNC_DAG_INDEX = 1;

    // Builds the lower-case function name followed by its bracketed arguments.
    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel document, String name, Dag args, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        // String.toLowerCase without an argument uses the default locale of the running JVM.
        String lowerCaseName = name.toLowerCase();

        WmiModel[] childArray = new WmiModel[2];
        childArray[0] = WmiMathFactory.createMathIdentifierToken(document, lowerCaseName, context);
        childArray[1] = WmiMathFactory.createMath(document, args, context);
        // Brackets are added unconditionally, with no precedence test, so even a single name
        // argument is shown as (x).
        childArray[1] = WmiMathFactory.addBrackets((WmiMathModel)childArray[1], context);

        return new WmiInlineMathModel(document, childArray);
    }

}
