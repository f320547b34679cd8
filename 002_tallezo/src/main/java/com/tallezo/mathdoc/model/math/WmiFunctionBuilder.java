/*
 * Turns a function-application dag (child 0 the name, child 1 the argument sequence) into a math
 * model, and turns the generic form back into a dag. createModel reduces the name to a string and
 * tries three routes in order. First, a builder from the shared static table, looked up only when
 * the context does not use proc rules. Next, the neutral-operator builders for "&" names with
 * exactly two arguments. Last, createGenericFunctionModel, which builds name, apply-function
 * operator and bracketed arguments. toDag reads those three children back into a FUNCTION_CASE
 * dag. The lookup table and the elision set are static, filled once, and shared by all instances.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.math.specialfunction.WmiAbsBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiCentralGlyphBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiCompositionBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiConjugateBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiDiffBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiEvalBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiExpBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiFactorialBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiFloatFunctionBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiFunctionSeriesBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiInfixNotationBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiIntegralBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiLimitBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiLowerCaseBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiModpBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiNeutralOpBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiPiecewiseBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiRtableBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiTableBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiTypesettingBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiUnitBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiVectorBuilder;
import com.tallezo.mathdoc.model.math.specialfunction.WmiVectorDerivativesBuilder;

import java.util.HashMap;
import java.util.HashSet;

/**
 * This class is responsible for creating math model components for rendering
 * function applications. Functions with a known special name are built by a
 * dedicated special function builder; neutral operators are built as infix
 * expressions; all other functions are built as a generic composite of the
 * function name, an apply-function operator and the bracketed arguments.
 */
public class WmiFunctionBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /**
     * Operator token placed between the name and the bracketed arguments in the generic model;
     * toDag relies on it sitting one slot after the name.
     */
    public static final String APPLY_FUNCTION = "&ApplyFunction;";
    /**
     * Child positions inside the function dag: the name first, then the argument sequence.
     */
    protected static final int NAME_INDEX = 0;
    protected static final int ARGUMENT_INDEX = 1;

    /**
     * Neutral operators are recognised by this prefix, and only when applied to exactly
     * NUMBER_NEUTRAL_OP_ARGS arguments; the two argument indexes pick the left and right operands
     * from the argument dag.
     */
    protected static final String NEUTRAL_OP_START = "&";
    protected static final int NUMBER_NEUTRAL_OP_ARGS = 2;
    protected static final int NEUTRAL_OP_LEFT_ARG = 0;
    protected static final int NEUTRAL_OP_RIGHT_ARG = 1;
    /**
     * Raw map from function name to builder; lookups cast each value to WmiSpecialFunctionBuilder,
     * so every value put here must be one or createModel throws ClassCastException.
     */
    private static HashMap specialFunctionMap = new HashMap();
    /**
     * Function names whose arguments are shown as "..." instead of being built, in the generic
     * model only.
     */
    private static HashSet elisionSet = new HashSet();

    /**
     * Per-instance neutral-operator builders; the product variant is chosen only for the name
     * "&*".
     */
    private WmiNeutralOpBuilder neutralOpBuilder = new WmiNeutralOpBuilder();
    private WmiNeutralOpBuilder.WmiNeutralProdOpBuilder neutralProdOpBuilder = new WmiNeutralOpBuilder.WmiNeutralProdOpBuilder();


    static{
        // Lower-case and capitalised spellings get separate builder instances, and the capitalised
        // ones are constructed with true; several names (matrix, Matrix, MATRIX, vector, VECTOR)
        // map to separate instances of the same builder class.
        specialFunctionMap.put("abs", new WmiAbsBuilder());
        specialFunctionMap.put("conjugate", new WmiConjugateBuilder());
        specialFunctionMap.put("diff", new WmiDiffBuilder());
        specialFunctionMap.put("Diff", new WmiDiffBuilder(true));
        specialFunctionMap.put("exp", new WmiExpBuilder());
        specialFunctionMap.put("factorial", new WmiFactorialBuilder());
        specialFunctionMap.put("Float", new WmiFloatFunctionBuilder());
        specialFunctionMap.put("int", new WmiIntegralBuilder());
        specialFunctionMap.put("Int", new WmiIntegralBuilder(true));
        specialFunctionMap.put("matrix", new WmiTableBuilder());
        specialFunctionMap.put("Matrix", new WmiTableBuilder());
        specialFunctionMap.put("MATRIX", new WmiTableBuilder());
        specialFunctionMap.put("VECTOR", new WmiTableBuilder());
        specialFunctionMap.put("vector", new WmiTableBuilder());
        specialFunctionMap.put("product", new WmiCentralGlyphBuilder.ProductBuilder());
        specialFunctionMap.put("Product", new WmiCentralGlyphBuilder.ProductBuilder(true));
        specialFunctionMap.put("sqrt", new WmiPowerBuilder());
        specialFunctionMap.put("surd", new WmiPowerBuilder());
        specialFunctionMap.put("sum", new WmiCentralGlyphBuilder.SumBuilder());
        specialFunctionMap.put("Sum", new WmiCentralGlyphBuilder.SumBuilder(true));
        specialFunctionMap.put("RTABLE", new WmiRtableBuilder());
        specialFunctionMap.put("TABLE", new WmiLowerCaseBuilder());
        specialFunctionMap.put("<,>", new WmiVectorBuilder());
        specialFunctionMap.put("<|>", new WmiVectorBuilder());
        specialFunctionMap.put("`<,>`", new WmiVectorBuilder());
        specialFunctionMap.put("`<|>`", new WmiVectorBuilder());
        specialFunctionMap.put("Curl", new WmiVectorDerivativesBuilder("\u00D7"));
        specialFunctionMap.put("Gradient", new WmiVectorDerivativesBuilder(" "));
        specialFunctionMap.put("Divergence", new WmiVectorDerivativesBuilder("\u00B7"));
        specialFunctionMap.put("eval", new WmiEvalBuilder());
        specialFunctionMap.put("Eval", new WmiEvalBuilder(true));
        specialFunctionMap.put("$", new WmiInfixNotationBuilder("$", 13, 2, 2, false, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("@", new WmiInfixNotationBuilder("@", 4, 2, Integer.MAX_VALUE, false, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put(".", new WmiInfixNotationBuilder(".", 4, 2, Integer.MAX_VALUE, false, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("mod", new WmiInfixNotationBuilder("mod", MapleNumbers.MOD_PRECEDENCE, 2, 2, true, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("in", new WmiInfixNotationBuilder("\u2208", MapleNumbers.IN_PRECEDENCE, 2, 2, true, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("intersect", new WmiInfixNotationBuilder("\u2229", 4, 2, 2, true, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("union", new WmiInfixNotationBuilder("\u222A", 6, 2, 2, true, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        // "&+-" starts with "&" but has a table entry, so with proc rules off it never reaches the
        // neutral-operator route, which runs only when no builder was found.
        specialFunctionMap.put("&+-", new WmiInfixNotationBuilder("\u00B1", 6, 2, 2, true, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("subset", new WmiInfixNotationBuilder("\u2286", MapleNumbers.SUBSET_PRECEDENCE, 2, 2, false, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("minus", new WmiInfixNotationBuilder("\u2216", 6, 2, Integer.MAX_VALUE, false, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL));
        specialFunctionMap.put("limit", new WmiLimitBuilder());
        specialFunctionMap.put("Limit", new WmiLimitBuilder(true));
        specialFunctionMap.put("PIECEWISE", new WmiPiecewiseBuilder());
        specialFunctionMap.put("@@", new WmiCompositionBuilder());
        specialFunctionMap.put("Unit", new WmiUnitBuilder());
        specialFunctionMap.put("_SERIES", new WmiFunctionSeriesBuilder());
        specialFunctionMap.put("modp1", new WmiModpBuilder());
        specialFunctionMap.put("modp2", new WmiModpBuilder());
        // One shared typesetting builder serves every "Typesetting:-" key; those keys match member
        // names, which createModel prints to text.
        WmiTypesettingBuilder typeSet = new WmiTypesettingBuilder();
        specialFunctionMap.put("Typesetting:-math", typeSet);
        specialFunctionMap.put("Typesetting:-maligngroup", typeSet);
        specialFunctionMap.put("Typesetting:-malignmark", typeSet);
        specialFunctionMap.put("Typesetting:-mambiguous", typeSet);
        specialFunctionMap.put("Typesetting:-menclose", typeSet);
        specialFunctionMap.put("Typesetting:-merror", typeSet);
        specialFunctionMap.put("Typesetting:-mfail", typeSet);
        specialFunctionMap.put("Typesetting:-mfenced", typeSet);
        specialFunctionMap.put("Typesetting:-mfrac", typeSet);
        specialFunctionMap.put("Typesetting:-mglyph", typeSet);
        specialFunctionMap.put("Typesetting:-mi", typeSet);
        specialFunctionMap.put("Typesetting:-mlabeledtr", typeSet);
        specialFunctionMap.put("Typesetting:-mscripts", typeSet);
        specialFunctionMap.put("Typesetting:-mmultiscripts", typeSet);
        specialFunctionMap.put("Typesetting:-mn", typeSet);
        specialFunctionMap.put("Typesetting:-mo", typeSet);
        specialFunctionMap.put("Typesetting:-mover", typeSet);
        specialFunctionMap.put("Typesetting:-mpadded", typeSet);
        specialFunctionMap.put("Typesetting:-mparsed", typeSet);
        specialFunctionMap.put("Typesetting:-mphantom", typeSet);
        specialFunctionMap.put("Typesetting:-mprescripts", typeSet);
        specialFunctionMap.put("Typesetting:-mprintslash", typeSet);
        specialFunctionMap.put("Typesetting:-mroot", typeSet);
        specialFunctionMap.put("Typesetting:-mrow", typeSet);
        specialFunctionMap.put("Typesetting:-msemantics", typeSet);
        specialFunctionMap.put("Typesetting:-mspace", typeSet);
        specialFunctionMap.put("Typesetting:-msqrt", typeSet);
        specialFunctionMap.put("Typesetting:-mstyle", typeSet);
        specialFunctionMap.put("Typesetting:-ms", typeSet);
        specialFunctionMap.put("Typesetting:-msub", typeSet);
        specialFunctionMap.put("Typesetting:-msubsup", typeSet);
        specialFunctionMap.put("Typesetting:-msup", typeSet);
        specialFunctionMap.put("Typesetting:-mtable", typeSet);
        specialFunctionMap.put("Typesetting:-mtd", typeSet);
        specialFunctionMap.put("Typesetting:-mtext", typeSet);
        specialFunctionMap.put("Typesetting:-mtr", typeSet);
        specialFunctionMap.put("Typesetting:-munder", typeSet);
        specialFunctionMap.put("Typesetting:-munderover", typeSet);
        specialFunctionMap.put("Typesetting:-none", typeSet);
        specialFunctionMap.put("Typesetting:-unknown", typeSet);
        specialFunctionMap.put("Typesetting:-maction", typeSet);

        // elision set
        elisionSet.add("INTERFACE_PLOT");
        // Both entries also start with "INTERFACE_PLOT", so the generic model shortens their
        // displayed name as well as eliding their arguments.
        elisionSet.add("INTERFACE_PLOT3D");
    }

    /**
     * A model set by an earlier route is kept, and any route that leaves it null falls through to
     * the generic model. A name dag that is neither a name nor a member leaves functionName null.
     * HashMap accepts the null key and returns null, so such a call ends in the generic model with
     * a null name.
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathModel model = null;
        Dag nameDag = dag.getChild(NAME_INDEX);
        Dag argDag = dag.getChild(ARGUMENT_INDEX);
        String functionName = null;

        if (DagUtil.isName(nameDag)) {
            if (nameDag != null){
                functionName = nameDag.getData();
            }
        } else if (DagUtil.isMember(nameDag)) {
            // A member name is printed back to text, e.g. "Typesetting:-mi", so it can be looked
            // up like a plain name.
            functionName = DagBuilder.lPrint(nameDag);
        }
        WmiSpecialFunctionBuilder specialTemplate = null;
        // With proc rules on, no special builder is consulted, though the neutral-operator route
        // below can still apply.
        if (!context.useProcRules()) {
            specialTemplate = (WmiSpecialFunctionBuilder) specialFunctionMap.get(functionName);
        }
        // Example: "&*" with two arguments uses neutralProdOpBuilder with operator text " &* ";
        // "&*" with three arguments fails the length test and is built generically. argDag must be
        // non-null here once the name starts with "&".
        if(specialTemplate == null && functionName != null && functionName.startsWith(NEUTRAL_OP_START) && argDag.getLength() == NUMBER_NEUTRAL_OP_ARGS) {
            WmiNeutralOpBuilder builder = (functionName.equals("&*")) ? neutralProdOpBuilder : neutralOpBuilder;
            model = builder.createModel(dag,
                    argDag.getChild(NEUTRAL_OP_LEFT_ARG), argDag.getChild(NEUTRAL_OP_RIGHT_ARG), " " + functionName + " ",
                    docModel, context);
        }
        // A builder may decline through shouldBeUsed, or fail with an exception that is only
        // logged; either way model stays null and the generic model is built below.
        if(specialTemplate != null && specialTemplate.shouldBeUsed(dag, context)){
            try {
                model = specialTemplate.createSpecialFunctionModel(docModel, functionName, argDag, context);
            } catch (WmiInvalidModelInitializationException ie) {
                WmiErrorLog.log(ie);
            }
        }
        if (model == null) {
            model = createGenericFunctionModel(docModel, functionName, nameDag, argDag, context);
        }
        return model;
    }

    /**
     * Operator names that are quoted with backquotes when they appear as a function name.
     */
    private static final String[] functionsNeedingQuotes = {"-", "+", "/", "*", "^"};
    /**
     * Linear scan that stops at the first match; a null name is never quoted.
     */
    private boolean requiresQuotes(String name){
        boolean quotes = false;
        if (name != null){
            for (int i=0; i<functionsNeedingQuotes.length && !quotes; i++){
                if (name.equals(functionsNeedingQuotes[i])){
                    quotes = true;
                }
            }
        }
        return quotes;
    }

    /**
     * Builds the three children in the order name, apply-function operator, arguments. toDag
     * depends on this order, so changing it breaks the round trip.
     */
    public WmiMathModel createGenericFunctionModel(WmiMathDocumentModel docModel, String functionName, Dag nameDag, Dag argDag, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiAbstractArrayCompositeModel composite = null;
        WmiMathModel model = new WmiInlineMathModel(docModel);
        composite = (WmiAbstractArrayCompositeModel)model;

        if (requiresQuotes(functionName)){
            // Example: "+" becomes "`+`", and a fresh name dag replaces the original so the quoted
            // form is what gets displayed.
            functionName = "`" + functionName + "`";
            nameDag = Dag.createDag(MapleNumbers.NAME_CASE, null, functionName, false);
        }

        if (functionName != null && functionName.startsWith("INTERFACE_PLOT")){
            // "INTERFACE_" is 10 characters, so "INTERFACE_PLOT3D" is displayed as "PLOT3D".
            // functionName itself keeps the full name, so the elision check below still matches.
            nameDag = Dag.createDag(MapleNumbers.NAME_CASE, null, functionName.substring(10), false);
        }

        WmiMathModel nameModel = WmiMathFactory.createMath(docModel, nameDag, context);
        // The precedence is read from nameDag, which after quoting or shortening is the
        // replacement name dag rather than the one passed in.
        if (DagBuilder.getPrecedence(nameDag) >= 4){
            nameModel = WmiMathFactory.addBrackets(nameModel, context);
        }

        if (elisionSet.contains(functionName)){
            // The original arguments are dropped entirely; only a "..." name is built in their
            // place.
            argDag = DagUtil.createNameDag("...");
        }

        WmiMathModel argsModel = WmiMathFactory.createMath(docModel, argDag, context);
        // Arguments are always bracketed, even when empty, and get their own semantics so they
        // convert themselves when toDag is called on them.
        argsModel = WmiMathFactory.addBrackets(argsModel, context);
        argsModel.setSemantics(new WmiCollectionBuilder.WmiArgsModelBuilder());
        WmiMathModel applyFunctionModel = WmiMathFactory.createMathOperatorToken(docModel, APPLY_FUNCTION, context);

        composite.appendChild(nameModel);
        composite.appendChild(applyFunctionModel);
        composite.appendChild(argsModel);
        // Setting this builder as semantics makes toDag below the converter for the composite.
        model.setSemantics(this);

        return model;
    }


    /**
     * Generate a Dag from a WmiMathModel
     */
    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        WmiCompositeModel composite = (WmiCompositeModel)model;
        // The input placeholder an updated row puts in front of a name that is no identifier (D(f)) moves the rest on by one.
        int name = WmiModelUtil.isEmptyIdentifierModel(composite.getChild(0)) ? 1 : 0;
        WmiMathModel functionName = (WmiMathModel)composite.getChild(name);
        // child 1 is the apply-function operator, child 2 holds the arguments
        WmiMathModel args = (WmiMathModel)composite.getChild(name + 2);

        // Nulls for a missing name or argument model are filled in by fillNullDags before the
        // FUNCTION_CASE dag is created.
        Dag[] children = new Dag[2];
        children[0] = (functionName != null) ? functionName.toDag() : null;
        children[1] = (args != null) ? args.toDag() : null;
        WmiSemanticDagUtil.fillNullDags(children);
        return Dag.createDag(MapleNumbers.FUNCTION_CASE, children, null, false);
    }
}
