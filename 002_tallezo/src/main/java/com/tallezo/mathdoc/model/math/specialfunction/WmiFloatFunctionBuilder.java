package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiNumericModel;

/**
 * Performs template-to-dag evaluations for the float function.
 */
public class WmiFloatFunctionBuilder extends WmiAbstractSpecialFunctionBuilder {

    /**
     * Tests whether the dag or any of its descendants is a name dag.
     * 
     * @param dag
     *            The argument dag being tested for names
     * @return <code>true</code> if it has, <code>false</code> otherwise.
     */
    
    public boolean hasName(Dag dag) {
        // Every descendant is visited, including the list passed in. The result is true if any
        // node has type 8.
        boolean name = false;
        for (int i = 0; i < dag.getLength(); i++) {
            if (hasName(dag.getChild(i))) {
                name = true;
            }
        }
        if (name || dag.getType() == MapleNumbers.NAME_CASE) {
            return true;
        }
        return false;
    }

    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        Dag args = dag.getChild(1);

        // We can't use the float template if it has a name
        // in the argument list
        if (hasName(args)) {
            return false;
        }

        return super.shouldBeUsed(dag, context);
    }

    /**
     * Using WmiNumericModel to generate a numeric model.
     * 
     * @param doc
     *            The containing <code>WmiMathDocumentModel</code>
     * @param funcName
     *            The name of the function
     * @param argParent
     *            The dag that contains the arguments to this function
     * @param context
     *            The context that will contain the new model.
     */
    
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException {
        // All building is handed to WmiNumericModel.WmiFloatBuilder, which gets the whole argument
        // dag.
        return new WmiNumericModel.WmiFloatBuilder().createModel(argParent, doc, context);
    }
}
