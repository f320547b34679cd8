/*
 * Builds the display model for a conjugate: createSpecialFunctionModel renders the first argument
 * dag under an overbar operator token inside a WmiOverModel, and flags that overbar as an accent.
 * It attaches WmiConjugateSemantics, whose toDag reads the over model's child 0 and wraps it in
 * the conjugate function dag. shouldBeUsed adds an argument-shape check on top of the inherited
 * test.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiOverModel;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

public class WmiConjugateBuilder extends WmiAbstractSpecialFunctionBuilder
{
    private static final int CONJUGATE_TERM_INDEX = 0;
    /**
     * Combining overline character, created as an operator token and placed over the term.
     */
    public static final String CONJUGATE_OVERBAR_OPERATOR = "\u0305";

    /**
     * One shared instance serves every model built here; it holds no fields.
     */
    private static final WmiMathSemantics CONJUGATE_SEMANTICS = new WmiConjugateSemantics();

    /**
     * Builds the display of a conjugate: the term with an overbar accent.
     *
     * @param doc      the Worksheet Model
     * @param funcName the type of special function
     * @param argParent the parent dag that contains all the arguments for the special function that
     *                 is being processed
     * @return the over model holding the term and the overbar
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     ***/
    public WmiMathModel createSpecialFunctionModel (WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

            // Only the first argument is displayed, and any further children of argParent are
            // ignored.
            Dag term = argParent.getChild(CONJUGATE_TERM_INDEX);
            WmiMathModel under = WmiMathFactory.createMath (doc, term, context);
            WmiMathModel over = WmiMathFactory.createMathOperatorToken (doc, CONJUGATE_OVERBAR_OPERATOR, context);

            WmiMathModel model = new WmiOverModel (doc, under, over, context);
            WmiAttributeSet set = model.getAttributesForRead();
            // The accent flag is set on the set returned by getAttributesForRead, so the overbar
            // is laid out as an accent of the term.
            WmiOverModel.WmiOverAttributeSet.ACCENT_KEY.setBooleanValue(set, true);

            // Without these semantics the over model would not convert back to a conjugate call.
            model.setSemantics(CONJUGATE_SEMANTICS);

            return model;
    }


    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        boolean useTemplate = super.shouldBeUsed(dag, context);
        // Beyond the inherited check, the dag's second child must exist and have length exactly 1,
        // so a second child of length 2 makes this return false.
        useTemplate = useTemplate && dag.getChild(1) != null && dag.getChild(1).getLength() == 1;
        return useTemplate;
    }

    public static class WmiConjugateSemantics implements WmiMathSemantics {

        private static final int CONJUGATE_ARG_INDEX = 0;

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;

            if (model.isComposite()) {
               WmiCompositeModel comp = (WmiCompositeModel) model;
               // Child 0 is treated as the conjugated argument.
               WmiMathModel args = (WmiMathModel) comp.getChild(CONJUGATE_ARG_INDEX);

               if (args != null) {
                   function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.CONJUGATE_FUNC_NAME, args.toDag());
               }
            }

            // When the model is not composite or child 0 is null, function is still null here, and
            // handleNullDag decides what is returned.
            function = WmiSemanticDagUtil.handleNullDag(function, model);

            return function;
        }

    }
}
