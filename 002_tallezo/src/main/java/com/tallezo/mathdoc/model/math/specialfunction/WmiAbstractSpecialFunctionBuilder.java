package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathOperatorModel;
import com.tallezo.mathdoc.model.math.WmiSpecialFunctionBuilder;

/**
 * A base class that holds some common functionality for all special function builders.
 */
public abstract class WmiAbstractSpecialFunctionBuilder implements WmiSpecialFunctionBuilder {

    /**
     * The argument list of a function dag sits at child 1, so a dag needs at least two children to
     * have one.
     */
    public static final int ARGUMENT_DAG_INDEX = 1;

    /**
     * Check whether this builder can handle the given Dag.
     * 
     * @param dag the Dag to be displayed as a special function
     * @param context the MathContext to use
     * @return true if this object can handle this Dag, false otherwise
     */
    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        // Builders are never used under procedure rules. A dag with no child at
        // ARGUMENT_DAG_INDEX, or a null one, is rejected.
        if (!context.useProcRules() && dag.getLength() > 1 && dag.getChild(ARGUMENT_DAG_INDEX) != null) {
            return true;
        }

        return false;
    }

    /**
     * For special functions whose models represent "inert" versions of
     * the semantics, the model should be rendered in an appropriate colour, if
     * one has been specified through stylesheets.  In all cases, the math semantic
     * should also be specified.
     * 
     * @param model the model for the function whose template styles are
     * being updated.
     */
    public void inertize(WmiMathOperatorModel model) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAttributeSet attrs = model.getAttributes();
        // The colour is changed only when the stylesheet defines this style. The inert semantics
        // tag below is added in every case.
        WmiFontAttributeSet fontAttr = model.getDocument().getFontStyle("2D Inert Output");
        if (fontAttr != null) {
            ((WmiFontAttributeSet)attrs).setForeground(fontAttr.getForeground());
        }
        attrs.addAttribute("Typesetting:-msemantics", "inert");
        // The changed set is written back explicitly rather than relying on the mutation alone.
        model.setAttributes(attrs);
    }


}
