package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiAbstractMathTokenModel;
import com.tallezo.mathdoc.model.math.WmiMathAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;

/**
 * A builder for abs(x). It is represented as a bracketed
 * composite, rather than as form like
 * <code>func(args)</code>.
 */
public class WmiAbsBuilder extends WmiAbstractSpecialFunctionBuilder {

    /**
     * The function dag passed in as argParent holds the single argument of abs at this child
     * index.
     */
    private static final int FUNC_DAG_INDEX = 0;    
    
    /**
     * toDag recognises an abs model by comparing the opening token's semantic label with this
     * value. Changing it stops existing bracketed models from converting back to abs.
     */
    public static final String LEFT_ABS_OP = "&verbar;";
    public static final String RIGHT_ABS_OP = "&verbar;";
    
    private static final WmiMathSemantics ABS_SEMANTICS = new WmiAbsSemantics();
    
    
    /**
     * @param doc
     * @param funcName {@inheritDoc}
     * @param argParent {@inheritDoc}
     * @param context {@inheritDoc}
     * @return {@inheritDoc}
     * @throws WmiNoReadAccessException
     * @throws WmiNoWriteAccessException
     */
    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathModel model = null;
        // Only a one-argument call produces a model. Any other argument count returns null to the
        // caller.
        if (argParent.getLength() == 1 /*one argument*/) {
            Dag function = argParent.getChild(FUNC_DAG_INDEX);
            model = WmiMathFactory.createMath(doc, function, context);
            // toDag depends on this bracketed model keeping the opening bar at child 0 and the
            // argument at child 1.
            model = WmiMathFactory.addBrackets(model, LEFT_ABS_OP, RIGHT_ABS_OP, context);
            model.setSemantics(ABS_SEMANTICS);
            WmiAttributeSet attrs = model.getAttributes();
            // The msemantics tag is added only to math attribute sets. The abs semantics set above
            // applies either way.
            if (attrs instanceof WmiMathAttributeSet) {
                attrs.addAttribute("Typesetting:-msemantics", "abs");
                // The changed set is written back explicitly rather than relying on the mutation
                // alone.
                model.setAttributes(attrs);
                
            }
        }
        
        return model;
    }
    
    /**
     * Implementation of {@link WmiMathSemantics} that generates the appropriate dag for an 
     * absolute value operation.
     *
     */
    public static class WmiAbsSemantics implements WmiMathSemantics {
        
        private static final int BAR_ARG_INDEX = 0;
        private static final int ABS_FUNCTION_ARG_INDEX = 1;        
        
        /**
         * Transforms the current <code>WmiMathModel</code> into a 
         * <code>Dag</code>.
         * 
         * @param model the current math model
         * @return a <code>Dag</code> corresponding to the model
         * @throws WmiNoReadAccessException
         */
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            Dag function = null;

            // Any mismatch in structure leaves function null. handleNullDag then receives it
            // together with the model.
            if (model != null && model.isComposite()) {
                WmiCompositeModel composite = (WmiCompositeModel)model;
                WmiModel firstBar = composite.getChild(BAR_ARG_INDEX);
                if (firstBar instanceof WmiAbstractMathTokenModel) {
                    WmiAbstractMathTokenModel barToken = (WmiAbstractMathTokenModel)firstBar;
                    //only the opening bar is checked; the closing bar is assumed to be at index 2
                    if (WmiAbsBuilder.LEFT_ABS_OP.equals(barToken.getSemanticLabel())) {
                        WmiMathModel args = (WmiMathModel) composite.getChild(ABS_FUNCTION_ARG_INDEX);
                        if (args != null) {
                            function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.ABS_FUNC_NAME, args.toDag());
                        }
                    }
                }
            }
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }
    }

}
