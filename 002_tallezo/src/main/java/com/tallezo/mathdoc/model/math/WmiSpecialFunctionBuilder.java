package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * Special functions are things like sums and products. These functions
 * require interfaces with non-standard semantics, and this interface
 * is designed to enable builders for these functions to produce them
 * based on information specific to the function (the function name and
 * the WmiMathContext), without necessarily having to branch during
 * acquisition of the information.
 *
 */
public interface WmiSpecialFunctionBuilder {

    /**
     * Create a special function based on the function name and the WmiMathContext.
     * the context parameter gives this type of function an opportunity to modify
     * the context for use in rendering subexpressions of this function. This function
     * will only be called on the builder after a call to shouldBeUsed returns true, so
     * the function does not need to verify it is a correct name.
     *
     * @return the appropriate WmiMathModel
     */
    WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel model, String name, Dag dag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException;

    /**
     * Determine if the builder should be used.
     *
     * @param dag - the dag of the function expression
     * @param context - the context to be used in creating the model. This parameter may
     *                  be modified by the builder.
     * @return true if the builder should be used
     */
    boolean shouldBeUsed(Dag dag, WmiMathContext context);
}
