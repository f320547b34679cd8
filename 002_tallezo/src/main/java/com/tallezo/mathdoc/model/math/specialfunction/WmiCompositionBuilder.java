/*
 * Builds the display model for a two-argument composition call and turns that model back into a
 * function Dag. Outside procedure rules, createSpecialFunctionModel shows the first argument as a
 * superscript base and the second, always bracketed, as its power, then attaches a shared
 * semantics object. That object's toDag reads children 0 and 1 of the superscript back out. Under
 * procedure rules the work goes to a new infix builder instead. shouldBeUsed accepts only calls
 * with exactly two arguments.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.math.WmiMathContext;
import com.tallezo.mathdoc.model.math.WmiMathFactory;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.model.math.WmiMathSemantics;
import com.tallezo.mathdoc.model.math.WmiPrecedenceRules;
import com.tallezo.mathdoc.model.math.WmiSemanticDagUtil;
import com.tallezo.mathdoc.model.math.WmiSpecialFunctionBuilder;
import com.tallezo.mathdoc.model.math.WmiSuperscriptModel;

/**
 * Composition is a binary composition operator that composes 2 functions.
 * Outside of procedure rules it is rendered as a superscript with a
 * bracketed power; otherwise it is rendered infix.
 */
public class WmiCompositionBuilder extends WmiAbstractSpecialFunctionBuilder {

    /**
     * Positions of the two operands in the argument Dag; the same order is expected for the base
     * and power children of the superscript model.
     */
    private static final int BASE_INDEX = 0;
    private static final int POWER_INDEX = 1;

    /**
     * One instance serves every model this builder creates; it has no instance fields, so sharing
     * it carries no per-model state.
     */
    private static final WmiMathSemantics COMP_SEMANTICS = new WmiCompositionSemantics();

    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel doc, String funcName, Dag argParent, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException,
            WmiInvalidModelInitializationException {

        WmiMathModel model = null;

        if (!context.useProcRules()) {

            Dag base = argParent.getChild(BASE_INDEX);
            Dag power = argParent.getChild(POWER_INDEX);

            WmiMathModel baseModel = WmiMathFactory.createMath(doc, base, context);
            // The base is bracketed only when areBracketsRequired reports it for precedence 1
            // under the strict-greater rule. The power, by contrast, is bracketed unconditionally.
            if (WmiPrecedenceRules.areBracketsRequired(base, 1, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
                baseModel = WmiMathFactory.addBrackets(baseModel, context);
            }
            WmiMathModel powerModel = WmiMathFactory.createMath(doc, power, context);
            powerModel = WmiMathFactory.addBrackets(powerModel, context);

            model = new WmiSuperscriptModel(doc, baseModel, powerModel, context);

            // Semantics is attached only in this branch; the procedure-rules branch keeps whatever
            // the infix builder sets.
            model.setSemantics(COMP_SEMANTICS);

        } else {
            // In proc rules the Dag isn't likely to be like the form above.
            // Use the generic infix handler to handle procedural printing (of the composition infix
            // operator) across multiple functions.
            WmiSpecialFunctionBuilder builder = new WmiInfixNotationBuilder(funcName, 2, 2, 2, false, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL);
            // The infix builder receives the same arguments unchanged, so its checks decide the
            // result in this mode.
            model = builder.createSpecialFunctionModel(doc, funcName, argParent, context);
        }
        return model;
    }

    public boolean shouldBeUsed(Dag dag, WmiMathContext context) {
        // Unlike the base class check, context.useProcRules is not consulted, so both branches
        // above can be reached. A missing argument Dag gives length 0 and a false result.
        boolean shouldBeUsed = (dag.getLength() > 1 && dag.getChild(ARGUMENT_DAG_INDEX) != null);
        Dag args = dag.getChild(ARGUMENT_DAG_INDEX);
        int argLength = args != null ? args.getLength() : 0;
        if (shouldBeUsed && args != null && argLength == 2) {
            return true;
        }
        return false;
    }

    public static class WmiCompositionSemantics implements WmiMathSemantics {

        private static final int COMP_FUNCTION_INDEX = 0;
        private static final int COMP_APPLICATION_INDEX = 1;

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            Dag function = null;

            if (model != null && model.isComposite()) {

                WmiCompositeModel comp = (WmiCompositeModel) model;
                WmiMathModel functionName = (WmiMathModel) comp.getChild(COMP_FUNCTION_INDEX);
                WmiMathModel applications = (WmiMathModel) comp.getChild(COMP_APPLICATION_INDEX);

                // If either child is absent, function stays null and handleNullDag alone decides
                // what Dag is returned.
                if (functionName != null && applications != null) {
                    function = WmiSemanticDagUtil.createFunction(WmiSemanticDagUtil.COMPOSITION_FUNC_NAME, functionName.toDag(), applications.toDag());
                }
            }
            function = WmiSemanticDagUtil.handleNullDag(function, model);
            return function;
        }

    }

}
