/*
 * Converts power dags into display models and back. createModel picks a layout in order: inline
 * base ^ exponent under proc rules, a square root for an exponent of one half, a sub/sup layout
 * when the base is a table reference, and otherwise a superscript. The result may then be wrapped
 * in a subexpression label. createSpecialFunctionModel builds root models for sqrt and surd calls,
 * and shouldBeUsed decides whether that template applies. toDag rebuilds power dags from
 * superscript and sub/sup models, and WmiRootSemantics rebuilds them from root models.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;

public class WmiPowerBuilder implements WmiMathModelBuilder, WmiSpecialFunctionBuilder, WmiMathSemantics
{

    public static final String SQUARE_ROOT_FUNCTION_NAME = "sqrt";
    public static final String NTH_ROOT_FUNCTION_NAME = "surd";

    /**
     * Numerator and denominator data strings of at most two characters get the inline n/d layout;
     * for example 3/4 and 10/99 qualify, but 1/100 does not.
     */
    private static final int INLINE_FRAC_THRESHOLD = 2;

    private static final int BASE_DAG_INDEX = 0;
    private static final int EXPONENT_DAG_INDEX = 1;
    private static final int NUMERATOR_DAG_INDEX = 0;
    private static final int DENOMINATOR_DAG_INDEX = 1;

    /**
     * The three slots are the base, the caret token and the exponent.
     */
    private static final int INLINE_POWER_SIZE = 3;
    public static final String CARET_EXPONENT_OPERATOR = "^";

    /**
     * Square roots and nth roots share this semantics; it tells them apart by their child count.
     */
    private static final WmiMathSemantics ROOT_SEMANTICS = new WmiRootSemantics();

    private static final String LINEBREAK_CONTEXT_NAME = "power";

    /**
     * Create a model for a power. The given dag must represent a power expression.
     *
     * @param dag the power dag
     * @return The AWT mathdoc model
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel document, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathModel model = null;
        Dag baseDag = dag.getChild(BASE_DAG_INDEX);
        Dag exponentDag = dag.getChild(EXPONENT_DAG_INDEX);
        // The base model is built before the branch is chosen; the sub/sup branch builds its
        // central component from baseDag's own children instead.
        WmiMathModel base = WmiMathFactory.createMath(document, baseDag, context);

        // The order of the tests matters: proc rules take precedence even over an exponent of one
        // half, which then shows inline with a caret.
        if (context.useProcRules()) {
            model = createInlinePowerModel(document, base, dag, baseDag, exponentDag, context);
        } else if (DagUtil.isOneHalf(exponentDag)) {
            model = createSquareRootModel(document, base, context);
        } else if (baseDag.getType() == MapleNumbers.TABLEREF_CASE) { // subsup
            model = createSubSupPower(document, dag, baseDag, exponentDag, context);
        } else {
            model = createPowerModel(document, base, dag, baseDag, exponentDag, context);
        }
        
        // label the subexpression if required
        if (context.shouldSubExpressionLabel(model, dag)) {
            // The label wraps the chosen layout and replaces it as the return value.
            model = context.createSubexpressionLabel(model, dag);
        }

        return model;
    }


    private WmiMathModel createInlinePowerModel(WmiMathDocumentModel document, WmiMathModel base, Dag dag, Dag baseDag,
            Dag exponentDag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiInlineMathModel powerModel = new WmiInlineMathModel(document);

        WmiMathModel[] children = new WmiMathModel[INLINE_POWER_SIZE];
        WmiMathModel exponent = WmiMathFactory.createMath(document, exponentDag, context);

        // add brackets where necessary (because of precedence changes)
        if (WmiPrecedenceRules.areBracketsRequired(baseDag, dag, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
            base = WmiMathFactory.addBrackets(base, context);
        }
        if (WmiPrecedenceRules.areBracketsRequired(exponentDag, dag, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
            exponent = WmiMathFactory.addBrackets(exponent, context);
        }

        // create child models of inline model
        children[0] = base;
        children[1] = WmiMathFactory.createMathOperatorToken(document, CARET_EXPONENT_OPERATOR, context);
        children[2] = exponent;

        // add children to inline model
        try {
            // The inline row is filled the same way as other composite builders fill theirs: an
            // index error is logged, and the row is still returned.
            powerModel.replaceChildren(children, 0, 0);
        } catch (WmiModelIndexOutOfBoundsException e) {
            WmiErrorLog.log(e);
        }

        return powerModel;
    }


    protected WmiMathModel createSubSupPower(WmiMathDocumentModel document, Dag dag, Dag baseDag, Dag exponentDag,
            WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiMathModel exponent = createExponent(document, exponentDag, context);
        // The table reference's children 0 and 1 become the central component and the subscript.
        // For example, a reference with children a and i, raised to 2, shows i below a and 2 above
        // it.
        WmiMathModel centralComponent = WmiMathFactory.createMath(document, baseDag.getChild(0), context);
        WmiMathModel index = WmiMathFactory.createMath(document, baseDag.getChild(1), context);

        // add brackets where necessary (because of precedence changes)
        if (WmiPrecedenceRules.areBracketsRequired(exponentDag, dag, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
            exponent = WmiMathFactory.addBrackets(exponent, context);
        }

        // create sup sub model
        WmiSubSupModel powerModel = new WmiSubSupModel(document, centralComponent, index, exponent, context);
        // With this builder as semantics, toDag later rebuilds the table reference inside a power
        // dag.
        powerModel.setSemantics(this);

        return powerModel;
    }


    private WmiMathModel createExponent(WmiMathDocumentModel document, Dag exponentDag, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiMathModel exponent = null;

        // inline powers from ( e^(n/2) )
        if (exponentDag.getType() == MapleNumbers.RATIONAL_CASE) {
            Dag numeratorDag = exponentDag.getChild(NUMERATOR_DAG_INDEX);
            Dag denominatorDag = exponentDag.getChild(DENOMINATOR_DAG_INDEX);
            if (numeratorDag.getData().length() <= INLINE_FRAC_THRESHOLD
                    && denominatorDag.getData().length() <= INLINE_FRAC_THRESHOLD) {
                exponent = new WmiInlineMathModel(document);
                ((WmiCompositeModel) exponent).appendChild(WmiMathFactory.createMath(document, numeratorDag, context));
                ((WmiCompositeModel) exponent).appendChild(WmiMathFactory.createMathOperatorToken(document, "/", context));
                ((WmiCompositeModel) exponent).appendChild(WmiMathFactory.createMath(document, denominatorDag, context));
                // Dag conversion of this row goes through the inline rational semantics rather
                // than this builder.
                exponent.setSemantics(WmiNumericModel.INLINE_RATIONAL_SEMANTICS);
            }
        }

        // This is the fallback for non-rational exponents and for rationals whose parts exceed the
        // threshold.
        if (exponent == null) {
            exponent = WmiMathFactory.createMath(document, exponentDag, context);
        }

        return exponent;
    }


    protected WmiMathModel createPowerModel(WmiMathDocumentModel document, WmiMathModel base, Dag dag, Dag baseDag, Dag exponentDag, WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {

        WmiMathModel exponent = createExponent(document, exponentDag, context);

        // add brackets where necessary (because of precedence changes)
        if (base instanceof WmiRootModel ||
            WmiPrecedenceRules.areBracketsRequired(baseDag, dag, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL)) {
            base = WmiMathFactory.addBrackets(base, context);
        }

        // create model
        WmiSuperscriptModel powerModel = new WmiSuperscriptModel(document, base, exponent, context);
        powerModel.setSemantics(this);

        return powerModel;
    }


    public WmiMathModel createSpecialFunctionModel(WmiMathDocumentModel document, String name, Dag argParent, WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathModel root;

        WmiMathModel base = WmiMathFactory.createMath(document, argParent.getChild(BASE_DAG_INDEX), context);
        // Only the exact name "sqrt" gets the square root; any other name takes the second
        // argument as the root index.
        if (name.equals(SQUARE_ROOT_FUNCTION_NAME)) {
            root = createSquareRootModel(document, base, context);
        } else {
            WmiMathModel powModel = WmiMathFactory.createMath(document, argParent.getChild(EXPONENT_DAG_INDEX), context);
            // With two children, this model converts back through WmiRootSemantics into a surd
            // call.
            root = new WmiRootModel(document, base, powModel, context);
            root.setSemantics(ROOT_SEMANTICS);
        }

        return root;
    }

    /**
     * @return true if the power should be displayed with its specific template, else false
     */
    public boolean shouldBeUsed(Dag dag, WmiMathContext context)
    {
        // When proc rules are in effect, the template is never used.
        boolean useTemplate = !context.useProcRules();
        if (useTemplate)
        {
            int locationOfName = 0;
            Dag name = dag.getChild(locationOfName);
            // sqrt always uses the template, without inspecting its arguments.
            if (!(name.getData().equals(WmiPowerBuilder.SQUARE_ROOT_FUNCTION_NAME)))
            {
                int locationOfArguments = 1;
                int locationOfPowerInArguments = 1;
                Dag arguments = dag.getChild(locationOfArguments);
                // At least two arguments are needed. For example, surd(x, 3) gives true because
                // "3" is a positive integer one character long, while surd(x, 10) and surd(x) give
                // false.
                if (arguments != null && arguments.getLength() > 1)
                {                 
                    Dag power = arguments.getChild(locationOfPowerInArguments);
                    // integer (2) or symbol (8) of a single character
                    useTemplate = power != null
                                  && (power.getType() == MapleNumbers.INTPOS_CASE || power.getType() == MapleNumbers.NAME_CASE)
                                  && (power.getData().length() == 1);
                }
                else
                {
                    useTemplate = false;
                }
            }
        }
        return useTemplate;
    }


    protected WmiMathModel createSquareRootModel(WmiMathDocumentModel document, WmiMathModel base, WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {

        WmiMathModel root = new WmiRootModel.WmiSquareRootModel(document, base, context);
        root.setSemantics(ROOT_SEMANTICS);

        return root;
    }


    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        Dag power = null;
        // A non-composite model gives size 0, so neither branch runs and the result is null.
        WmiCompositeModel composite = (model instanceof WmiCompositeModel) ? (WmiCompositeModel) model : null;
        int size = (composite != null) ? composite.getChildCount() : 0;
        // Both the tag and the child count must match; a superscript with any other number of
        // children also yields null.
        if ((size == 2) && (composite.getTag() == WmiModelTag.MATH_SUPERSCRIPT)) {
            WmiMathModel base = (WmiMathModel) composite.getChild(0);
            WmiMathModel exponent = (WmiMathModel) composite.getChild(1);
            Dag[] children = new Dag[2];
            children[0] = base.toDag();
            children[1] = exponent.toDag();
            // power dag
            power = Dag.createDag(MapleNumbers.POWER_CASE, children, null, false);
        } else if ((size == 3) && (composite.getTag() == WmiModelTag.MATH_SUB_SUP)) {
            WmiMathModel base = (WmiMathModel) composite.getChild(0);
            WmiMathModel sub = (WmiMathModel) composite.getChild(1);
            WmiMathModel sup = (WmiMathModel) composite.getChild(2);
            Dag[] children = new Dag[2];
            children[0] = base.toDag();
            children[1] = sub.toDag();
            WmiSemanticDagUtil.fillNullDags(children);
            // table reference dag
            Dag tableRef = Dag.createDag(MapleNumbers.TABLEREF_CASE, children, null, false);
            children = new Dag[2];
            children[0] = tableRef;
            children[1] = sup.toDag();
            WmiSemanticDagUtil.fillNullDags(children);
            power = Dag.createDag(MapleNumbers.POWER_CASE, children, null, false);
        }
        return power;
    }


    public static class WmiRootSemantics implements WmiMathSemantics {
        private static final String LINEBREAK_CONTEXT_NAME = "root";
        
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            Dag dag = null;
            // The cast assumes a composite model, which is what createSquareRootModel and
            // createSpecialFunctionModel produce.
            WmiCompositeModel composite = (WmiCompositeModel) model;
            WmiMathModel base = (WmiMathModel) composite.getChild(0);
            Dag[] children = new Dag[2];
            children[0] = base.toDag();
            int size = composite.getChildCount();
            // A single child means a square root; for example, the square root of x becomes a
            // power of x with exponent one half.
            if (size == 1) {
                // square root as a power of one half
                children[1] = DagConstants.ONE_HALF;
                WmiSemanticDagUtil.fillNullDags(children);
                dag = Dag.createDag(MapleNumbers.POWER_CASE, children, null, false);
            } else if (size > 1) {
                // nth root as a function call: surd(base, n)
                WmiMathModel nroot = (WmiMathModel) composite.getChild(1);
                children[1] = nroot.toDag();
                WmiSemanticDagUtil.fillNullDags(children);
                Dag expseq = Dag.createDag(MapleNumbers.EXPSEQ_CASE, children, null, false);
                children = new Dag[2];
                children[0] = Dag.createDag(MapleNumbers.NAME_CASE, null, NTH_ROOT_FUNCTION_NAME, false);
                children[1] = expseq;
                dag = Dag.createDag(MapleNumbers.FUNCTION_CASE, children, null, false);
            }
            return dag;
        }
    }

}
