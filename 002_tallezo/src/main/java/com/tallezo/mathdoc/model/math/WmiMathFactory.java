/*
 * Turns a Dag into math models by choosing a builder from a 60-slot table indexed by the Dag's
 * type number, and falls back to a default builder when no slot applies or the chosen builder
 * yields null. createMathModel is the entry point for a whole expression: it marks duplicate
 * subexpressions first, calls createMath for the tree, and then wraps the result in summary
 * models. The builder table, the list of context-aware builders and the numeric entity names are
 * static state, filled once by initializeFactory on the first getBuilder or updateContext call.
 * updateContext also sets the labelling flag and label width that the static getters report. The
 * class also makes token models, bracketed models and scaled font sizes.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagRenderContext;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.util.WmiMathEntityNameMapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class WmiMathFactory {

    /** Scale factor for nested scripts */
    public static final float SUPERSCRIPT_SCALE = 0.8f;

    /** Scale factor for sum-like operators */
    public static final float LARGE_SYMBOL_SCALE = 2.0f;

    /** Scale factor for sum-like operators in nested scripts*/
    public static final float SUPERSCRIPT_LARGE_SYMBOL_SCALE = 1.6f;

    public static final int DEFAULT_FONT_SIZE = 12;

    /**
     * Converts a bracketed composite to the Dag of its middle child alone, so the bracket children
     * add nothing to the Dag; its line-break cost is always 0.
     */
    public static WmiMathSemantics BRACKET_SEMANTICS = new WmiMathSemantics() {
        private static final String LINEBREAK_CONTEXT_NAME = "bracketed";

        @Override
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            // the bracketed expression is the child at index 1
            WmiMathModel child = (WmiMathModel) composite.getChild(1);
            // A null middle child gives a null Dag rather than an exception.
            return child != null ? child.toDag() : null;
        }

        public int getLinebreakCost(WmiMathModel model) {
            return 0;
        }

    };

    /**
     * Null until first needed, then a 60-slot table indexed by Dag type; slots with no registered
     * builder stay null.
     */
    private static WmiMathModelBuilder[] builders = null;

    private static WmiMathModelBuilder getBuilder(int type) {
        // The array is assigned before initializeFactory runs, so the assert in addBuilder holds.
        // If initialization throws, the trace is printed and the partly filled table is kept,
        // because builders is no longer null and this block will not run again.
        if (builders == null) {
            builders = new WmiMathModelBuilder[60];
            try {
                initializeFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // type must be 0 to 59 or the array access throws; createMath only passes 1 to 59.
        return builders[type];
    }

    /**
     * Used by createMath for out-of-range types, empty slots and builders that return null.
     */
    private static WmiMathModelBuilder defaultBuilder = new WmiDefaultMathModelBuilder();

    /**
     * Gathered by addBuilder from every registered builder that implements
     * WmiRenderContextAwareBuilder, so updateContext can pass render settings to each of them.
     */
    private static ArrayList contextAwareBuilders = new ArrayList();

    /**
     * Filled only by initializeFactory; until the table is set up it is empty, so getTagForEntity
     * never returns MATH_NUMERIC before then.
     */
    private static Set numericEntities = new HashSet();

    /**
     * This flag indicates whether or not subexpression labelling is on.
     * This in turns dictates whether subexpression labels will be displayed to the user.
     */
    private static boolean subexpressionLabellingOn = false;

    /**
     * The width of subexpression labels
     */
    private static int labelWidth = 20;


    public static WmiMathModel createMathModel(WmiMathDocumentModel docModel, Dag dag, String styleName)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathContext context = new WmiMathContext(docModel.getFontStyle(styleName));

        return createMathModel(docModel, dag, context);
    }

    /**
     * Duplicates must be located before the tree is built so builders can label them while
     * building. If both summaries are needed, the subexpression wrapper ends up outside the
     * assumption wrapper.
     */
    public static WmiMathModel createMathModel(WmiMathDocumentModel docModel, Dag dag, WmiMathContext context)
    throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // If subexpression labelling is active, locate the duplicate subexpressions
        // in the DAG so that they can be labelled.
        if (context.isSubexpressionLabellingActive()) {
            WmiSubexpressionLabelUtil.locateDuplicates(dag, context);
        }

        WmiMathModel model = createMath(docModel, dag, context);

        // After the model is created, we need to check if some assumptions or subexpression labels
        // were assigned to this DAG, and add the appropriate WmiOverModels as needed.

        if (context.needsAssumptionSummary()) {
            model = new WmiOverModel(docModel, context.reportAssumptions(docModel), model, context);
        }

        if (context.needsSubexpressionLabelDetails()) {
            model = new WmiOverModel(docModel, context.reportSubexpressions(docModel), model, context);
        }

        return model;
    }

    public static WmiMathModel createMath(WmiMathDocumentModel docModel, Dag dag, WmiMathContext context)
            throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathModelBuilder b;
        WmiMathModel model = null;
        int type = dag.getType();
        // The flag stays on while this node and everything built beneath it is created, so integer
        // nodes inside the rational skip integer masking; it is switched off again at the end.
        if (type == MapleNumbers.RATIONAL_CASE) {
            context.setInRational(true);
        }
        // Types of 0 or below, or 60 and above, skip the table and go straight to the default
        // builder.
        if (type > 0 && type < 60) {
            b = getBuilder(type);

            // The mask builder replaces the table builder only when masking on build is enabled,
            // the mask is non-empty and the type is 5 or lower. For example, type 2 is masked when
            // integer masking is on and the node is not inside a rational, type 3 only when
            // rational masking is on, and types 4 and 5 whenever the first two checks pass.
            if (context.isApplyNumericFormattingOnBuild() && context.getFormatMask() != null && context.getFormatMask().length() > 0 && type <= 5 &&
                    ((type <= 2 && context.isApplyInteger() && !(context.isInRational())) ||
                     (type == 3 && context.isApplyRational()) ||
                     (type > 3))) {
                b = new WmiNumericModel.WmiMaskBuilder();
            }
            // b is null when the type's slot was never filled.
            if (b != null) {
                model = b.createModel(dag, docModel, context);
            }
        }
        // Also covers a builder that ran but returned null.
        if (model == null) {
            model = defaultBuilder.createModel(dag, docModel, context);
        }
        if (type == MapleNumbers.RATIONAL_CASE) {
            context.setInRational(false);
        }
        return model;
    }

    /**
     * Same as the context overload, with a fresh context made from the named font style.
     */
    public static WmiMathModel createMath(WmiMathDocumentModel docModel, Dag dag, String styleName)
    throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        WmiMathContext context = new WmiMathContext(docModel.getFontStyle(styleName));
        return createMath(docModel, dag, context);
    }

    /**
     * Create an identifier token model.
     */
    public static WmiMathTokenModel createMathIdentifierToken(WmiMathDocumentModel doc, String contents, WmiMathContext context) {
        // These four helpers pass a fixed tag to createMathToken, so they never return null.
        return createMathToken(doc, WmiModelTag.MATH_IDENTIFIER, contents, context);
    }


    public static WmiMathTokenModel createMathNumericToken(WmiMathDocumentModel doc, String contents, WmiMathContext context) {
        return createMathToken(doc, WmiModelTag.MATH_NUMERIC, contents, context);
    }


    public static WmiMathTokenModel createMathTextToken(WmiMathDocumentModel doc, String contents, WmiMathContext context) {
        return createMathToken(doc, WmiModelTag.MATH_TEXT,  contents, context);
    }


    public static WmiMathTokenModel createMathOperatorToken(WmiMathDocumentModel doc, String contents, WmiMathContext context) {
        return createMathToken(doc, WmiModelTag.MATH_OPERATOR, contents, context);
    }

    /**
     * Create the necessary token.  The strings that comprise each model are passed in.
     * @return the new token, or null if the type is not a token type
     */
    public static WmiMathTokenModel createMathToken(WmiMathDocumentModel doc, WmiModelTag type,
                                                    String contents, WmiMathContext context)
    {
        // MATH_TEXT always yields a WmiMathTextModel; identifier, operator and numeric tags each
        // yield their own token class; any other tag gives null.
        WmiMathTokenModel token;

        token = null;
        if (type == WmiModelTag.MATH_TEXT) {
            if (!WmiMathEntityNameMapper.isNonMarkingEntity(contents)) {
                token = new WmiMathTextModel(doc, contents, context);
            } else {
                token = new WmiMathTextModel(doc, contents, context);
            }
        } else if ((type == WmiModelTag.MATH_IDENTIFIER) ||
                   (type == WmiModelTag.MATH_OPERATOR) ||
                   (type == WmiModelTag.MATH_NUMERIC))
        {
            if (type == WmiModelTag.MATH_OPERATOR) {
                token = new WmiMathOperatorModel(doc, contents, contents, context);
            } else if (type == WmiModelTag.MATH_IDENTIFIER) {
                // The contents string is passed twice, along with a false flag.
                token = new WmiIdentifierModel(doc, contents, contents, context, false);
            } else if (type == WmiModelTag.MATH_NUMERIC) {
                token = new WmiNumericModel(doc, contents, contents, context);
            }
        }
        return token;
    }

    /**
     * Given a math entity name, returns the corresponding tag (such as MATH_OPERATOR,
     * MATH_IDENTIFIER, or MATH_NUMERIC).
     *
     * @param entityName The entity name
     * @return The tag, or MATH_IDENTIFIER if the entity is neither an operator nor numeric
     */
    public static WmiModelTag getTagForEntity(String entityName) {
        // The operator dictionary is checked before the numeric set, so a name found in both
        // becomes MATH_OPERATOR; a name found in neither stays MATH_IDENTIFIER.
        WmiModelTag tag = WmiModelTag.MATH_IDENTIFIER;

        if (WmiMathOperatorDictionary.isNameForOperator(entityName)) {
            tag = WmiModelTag.MATH_OPERATOR;
        } else if (numericEntities.contains(entityName)) {
            tag = WmiModelTag.MATH_NUMERIC;
        }

        return tag;
    }


    /**
     * Returns whether or not subexpression labelling is on.
     * This dictates whether subexpression labels are displayed.
     */
    public static boolean isSubexpressionLabellingOn() {
        return subexpressionLabellingOn;
    }

    /**
     * Returns the label width required for subexpression labels
     */
    public static int getLabelWidth() {
        return labelWidth;
    }

    public static WmiMathModel addBrackets(WmiMathModel model, WmiMathContext context)
    throws WmiNoWriteAccessException
    {
        // Uses round parentheses for both sides.
        return addBrackets(model, "(", ")", context);
    }


    public static WmiMathModel addBrackets(WmiMathModel model,
                                           String left,
                                           String right,
                                           WmiMathContext context)
    throws WmiNoWriteAccessException
    {
        // reply stays null if the fenced model cannot be initialized; the error is logged and null
        // is returned.
        WmiInlineMathModel reply = null;
        WmiMathDocumentModel doc = model.getDocument();
        WmiMathModel[] kids = new WmiMathModel[1];
        kids[0] = model;
        try {
            reply= new WmiMathFencedModel(doc, kids, context);
            // The bracket strings are stored as the open and close attributes of the fenced model,
            // which wraps the single model given.
            reply.addAttribute("open", left);
            reply.addAttribute("close", right);
        } catch (WmiInvalidModelInitializationException e) {
            WmiErrorLog.log(e);
        }
        return reply;
    }

    /**
     * Scales the font size of this attribute list for a superscript.
     */
    public static void setSuperscriptSize(WmiFontAttributeSet set) {
        // Rounded to the nearest integer, so size 12 becomes round(9.6) = 10.
        int size = Math.round(SUPERSCRIPT_SCALE * set.getSize());
        set.setSize(size);
    }

    /**
     * Scales the font size of this attribute list for a large symbol.
     */
    public static void setLargeSymbolSize(WmiFontAttributeSet set) {
        // Size 12 becomes 24.
        int size = Math.round(LARGE_SYMBOL_SCALE * set.getSize());
        set.setSize(size);
    }

    /**
     * Combines the effects of setSuperscriptSize and setLargeSymbolSize.
     */
    public static void setSuperscriptLargeSymbolSize(WmiFontAttributeSet set) {
        // Size 12 becomes round(19.2) = 19, compared with 10 * 2 = 20 when the two methods are
        // applied one after the other.
        int size = Math.round(SUPERSCRIPT_LARGE_SYMBOL_SCALE * set.getSize());
        set.setSize(size);
    }

    /**
     * Makes sure the table exists, because the context-aware list is only filled while it is
     * built. Then each of those builders gets the context, and the labelling flag and width are
     * read from its interface properties.
     */
    public static void updateContext(DagRenderContext cntxt) {
        if (builders == null) {
            builders = new WmiMathModelBuilder[60];
            try {
                initializeFactory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int numberAwareBuilders = contextAwareBuilders.size();
        for (int i = 0; i < numberAwareBuilders; i++) {
            ((WmiRenderContextAwareBuilder) contextAwareBuilders.get(i)).updateContext(cntxt);
        }

        // 3 and true are the defaults used when the context has no such property.
        int prettyprintSetting = 3;
        boolean labelling = true;  // Default for labelling

        prettyprintSetting = cntxt.getInterfaceProperty("prettyprint", prettyprintSetting);
        labelling = cntxt.getInterfaceProperty("labelling", labelling);

        // Labelling only applies with prettyprint settings 1 and 2
        subexpressionLabellingOn = (labelling && (prettyprintSetting == 2 || prettyprintSetting == 1));

        // The width is only read while labelling is on, with the current width as its default;
        // otherwise it keeps its last value, starting at 20.
        if (subexpressionLabellingOn) {
            labelWidth = cntxt.getInterfaceProperty("labelwidth", labelWidth);
        }

    }

    /**
     * tag must be below 60. A builder that implements WmiRenderContextAwareBuilder is also added
     * to the update list, so the same builder class registered at several tags as separate
     * instances gets several entries.
     */
    private static void addBuilder(int tag, WmiMathModelBuilder builder) {
        assert builders != null;

        builders[tag] = builder;
        if (builder instanceof WmiRenderContextAwareBuilder) {
            contextAwareBuilders.add(builder);
        }
    }

    /**
     * Maps each Dag type constant to its builder. The keyword types share one builder class, each
     * instance holding its own word, and the procedure builder class also serves the module types.
     * The numeric entity names are added after the builders.
     */
    private static void initializeFactory() {
        addBuilder(MapleNumbers.INTNEG_CASE, new WmiNumericModel.WmiIntNegBuilder());
        addBuilder(MapleNumbers.INTPOS_CASE, new WmiNumericModel.WmiIntPosBuilder());
        addBuilder(MapleNumbers.RATIONAL_CASE, new WmiNumericModel.WmiRationalBuilder());
        addBuilder(MapleNumbers.COMPLEX_CASE, new WmiNumericModel.WmiComplexBuilder());
        addBuilder(MapleNumbers.FLOAT_CASE, new WmiNumericModel.WmiFloatBuilder());
        addBuilder(MapleNumbers.HFLOAT_CASE, new WmiNumericModel.WmiHFloatBuilder());
        addBuilder(MapleNumbers.NAME_CASE, new WmiIdentifierModel.WmiNameBuilder());
        addBuilder(MapleNumbers.STRING_CASE, new WmiMathStringModel.WmiStringBuilder());
        addBuilder(MapleNumbers.UNEVAL_CASE, new WmiUnevalBuilder());
        addBuilder(MapleNumbers.SUM_CASE, new WmiSumBuilder());
        addBuilder(MapleNumbers.PROD_CASE, new WmiProductBuilder());
        addBuilder(MapleNumbers.SERIES_CASE, new WmiSeriesBuilder());
        addBuilder(MapleNumbers.POWER_CASE, new WmiPowerBuilder());
        addBuilder(MapleNumbers.TABLEREF_CASE, new WmiTablerefBuilder());
        addBuilder(MapleNumbers.ASSIGN_CASE, new WmiAssignmentBuilder());
        addBuilder(MapleNumbers.RANGE_CASE, new WmiRangeBuilder());
        addBuilder(MapleNumbers.CATENATE_CASE, new WmiCatenateBuilder());
        addBuilder(MapleNumbers.DCOLON_CASE, new WmiDColonBuilder());
        addBuilder(MapleNumbers.EQUATION_CASE, new WmiRelationalBuilder.WmiEquationBuilder());
        addBuilder(MapleNumbers.INEQUAT_CASE, new WmiRelationalBuilder.WmiInequalityBuilder());
        addBuilder(MapleNumbers.LESSEQ_CASE, new WmiRelationalBuilder.WmiLessThanEqualsBuilder());
        addBuilder(MapleNumbers.LESSTHAN_CASE, new WmiRelationalBuilder.WmiLessThanBuilder());
        addBuilder(MapleNumbers.AND_CASE, new WmiLogicalBuilder.WmiAndBuilder());
        addBuilder(MapleNumbers.OR_CASE, new WmiLogicalBuilder.WmiOrBuilder());
        addBuilder(MapleNumbers.XOR_CASE, new WmiLogicalBuilder.WmiXorBuilder());
        addBuilder(MapleNumbers.IMPLIES_CASE, new WmiLogicalBuilder.WmiImpliesBuilder());
        addBuilder(MapleNumbers.NOT_CASE, new WmiNotBuilder());
        addBuilder(MapleNumbers.EXPSEQ_CASE, new WmiCollectionBuilder.WmiExpSequenceModelBuilder());
        addBuilder(MapleNumbers.LIST_CASE, new WmiCollectionBuilder.WmiListModelBuilder());
        addBuilder(MapleNumbers.SET_CASE, new WmiCollectionBuilder.WmiSetModelBuilder());
        addBuilder(MapleNumbers.HASHTAB_CASE, new WmiHashTableBuilder());
        addBuilder(MapleNumbers.FUNCTION_CASE, new WmiFunctionBuilder());
        addBuilder(MapleNumbers.PROC_CASE, new WmiProcBuilder());
        addBuilder(MapleNumbers.STATSEQ_CASE, new WmiProcBuilder.WmiStatementSequenceBuilder());
        addBuilder(MapleNumbers.IF_CASE, new WmiIfStatementBuilder());
        addBuilder(MapleNumbers.FOR_CASE, new WmiForStatementBuilder());
        addBuilder(MapleNumbers.TRY_CASE, new WmiTryStatementBuilder());
        addBuilder(MapleNumbers.USE_CASE, new WmiUseBuilder());
        addBuilder(MapleNumbers.SAVE_CASE, new WmiKeyWordBuilder("save"));
        addBuilder(MapleNumbers.READ_CASE, new WmiKeyWordBuilder("read"));
        addBuilder(MapleNumbers.STOP_CASE, new WmiKeyWordBuilder("stop"));
        addBuilder(MapleNumbers.BREAK_CASE, new WmiKeyWordBuilder("break"));
        addBuilder(MapleNumbers.NEXT_CASE, new WmiKeyWordBuilder("next"));
        addBuilder(MapleNumbers.RETURN_CASE, new WmiKeyWordBuilder("return"));
        addBuilder(MapleNumbers.ERROR_CASE, new WmiKeyWordBuilder("error"));
        addBuilder(MapleNumbers.LOCAL_CASE, new WmiLocalBuilder());
        addBuilder(MapleNumbers.MODDEF_CASE, new WmiProcBuilder());
        addBuilder(MapleNumbers.MODULE_CASE, new WmiProcBuilder());
        addBuilder(MapleNumbers.MEMBER_CASE, new WmiMemberBuilder());
        addBuilder(MapleNumbers.RTABLE_CASE, new WmiLPrintIdentifierBuilder());
        addBuilder(MapleNumbers.TABLE_CASE, new WmiLPrintIdentifierBuilder(2));

        // entity names that are treated as numeric tokens
        numericEntities.add("ExponentialE");
        numericEntities.add("frac12");
        numericEntities.add("frac14");
        numericEntities.add("frac34");
        numericEntities.add("ImaginaryI");
        numericEntities.add("infin");
        numericEntities.add("half");
    }
}
