/*
 * Renders a unit call by building its first argument, wrapping it in "&lobrk;" and "&robrk;"
 * brackets and tagging the result with unit semantics. A single-element list argument is unwrapped
 * first, so [m] and m look the same. The semantics turn the displayed model back into a unit
 * function Dag whose argument is a one-element list.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

public class WmiUnitBuilder extends WmiAbstractSpecialFunctionBuilder {
    /**
     * One shared instance is attached to every model this builder creates; it holds no state.
     */
    private static final WmiMathSemantics UNIT_SEMANTICS = new WmiUnitSemantics();

    @Override
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException, WmiInvalidModelInitializationException
    {
        WmiMathModel model = null;
        Dag renderUnit = argParent.getChild(0);

        // Example: an argument [m] is rendered as m; lists of any other length are rendered as
        // lists.
        if (DagUtil.isList(renderUnit) && renderUnit.getLength() == 1)
        {
            renderUnit = renderUnit.getChild(0);
        }

        WmiMathModel units = WmiMathFactory.createMath(doc, renderUnit, context);
        model = WmiMathFactory.addBrackets(units, "&lobrk;", "&robrk;", context);
        model.setSemantics(UNIT_SEMANTICS);

        return model;
    }

    @Override
    public boolean shouldBeUsed(Dag dag, WmiMathContext context)
    {
        // Besides the superclass check, this builder only needs the call's argument sequence to be
        // present.
        boolean shouldBeUsed = super.shouldBeUsed(dag, context);
        Dag args = dag.getChild(1);

        shouldBeUsed = shouldBeUsed && args != null;

        return shouldBeUsed;
    }

    public static class WmiUnitSemantics implements WmiMathSemantics {
    	private static final int INDEX_OF_UNIT = 1;

        @Override
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag function = null;

            // Reads the child at index 1 of the composite as the unit content and wraps its Dag in
            // a one-element list as the unit function's argument.
            if (model != null && model.isComposite())
            {
                WmiCompositeModel composite = (WmiCompositeModel) model;
                WmiMathModel unit = (WmiMathModel) composite.getChild(INDEX_OF_UNIT);

                if (unit != null)
                {
                	Dag[] unitDag = {unit.toDag()};
                    function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.UNIT_FUNC_NAME, WmiSemanticDagUtil.createList(unitDag));
                }
            }

            // When no function was built (null or non-composite model, or no child at index 1),
            // the null result goes through handleNullDag together with the model.
            function = WmiSemanticDagUtil.handleNullDag(function, model);

            return function;
        }
    }
}
