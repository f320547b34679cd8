package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagRenderContext;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.FunctionDagFactory;
import com.tallezo.client.dag.HfloatDagFactory;
import com.tallezo.client.dag.SumDagFactory;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAbstractArrayCompositeModel;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.awt.Color;
import java.text.DecimalFormatSymbols;

/**
 * A math token holding the text of a number. The nested builders turn integer, rational, float,
 * hardware-float, complex and mask-formatted DAGs into models and back.
 */
public class WmiNumericModel extends WmiAbstractMathTokenModel implements WmiMathModel {

    public static final WmiInlineRationalSemantics INLINE_RATIONAL_SEMANTICS = new WmiInlineRationalSemantics();

    /*
     * There really is no semantic backing for numeric values, they simply imply that the context should be treated as
     * a number. Therefore, for all numeric values, we use an implied semantics.
     */
    private static final WmiImpliedSemantics IMPLIED_SEMANTICS = new WmiImpliedSemantics();

    /**
     * The math semantics associated with this model
     */
    private WmiMathSemantics semantics = null;

    /**
     * Creates a numeric model. This model should not be used directly, but is likely to
     * be used by a variety of other models.
     * 
     * @param doc
     *        the document that the model is being added to
     * @param display
     *        the value to be displayed
     * @param semantics
     *        the value that is mapped to the model (the DAG for syntax backed models)
     * @param context
     *        the mathematical context of this model
     */
    public WmiNumericModel(WmiMathDocumentModel doc, String display, String semantics, WmiMathContext context) {

        super(doc, display, context.createAttributes(2), context);
        // Every constructor starts with implied semantics; builders that hold the source DAG
        // replace it afterwards.
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * This model should not be used directly if possible, but supply the display with the
     * value.
     * 
     * @param doc
     *        the associated document model
     * @param str
     *        the display string
     */
    public WmiNumericModel(WmiMathDocumentModel doc, String str, WmiFontAttributeSet context) {

        super(doc, str, context);
        this.setSemantics(IMPLIED_SEMANTICS);
    }

    /**
     * Appends the text to this model, separated from the existing text by a space.
     */
    public void appendText(String string) throws WmiNoWriteAccessException, WmiModelIndexOutOfBoundsException,
            WmiNoReadAccessException {
        // The space is prepended unconditionally, even when the model is empty.
        super.appendText(new StringBuilder(" ").append(string).toString());
    }

    public Dag toDag() throws WmiNoReadAccessException {

        // A model without semantics yields no DAG.
        return (this.semantics != null) ? this.semantics.toDag(this) : null;
    }

    public WmiModelTag getTag() {

        return WmiModelTag.MATH_NUMERIC;
    }

    protected boolean checkForQuotes() {

        return false;
    }

    public void setSemantics(WmiMathSemantics semantics) {

        this.semantics = semantics;
    }

    public WmiMathSemantics getSemantics() {

        return this.semantics;
    }

    private static int minusPrefixLength(String text) {
        String[] prefixes = { "&uminus0;", "&minus;", " \u2212 ", "\u2212" };
        for (String prefix : prefixes) {
            if (text.startsWith(prefix)) {
                return prefix.length();
            }
        }
        return 0;
    }

    public boolean useScriptSize(WmiModel child) throws WmiNoReadAccessException {

        return false;
    }

    /**
     * Builds integer models. Numbers longer than the configured threshold (10000 digits by
     * default) have their middle digits elided, and subclasses supply the sign prefix.
     */
    public abstract static class WmiIntBuilder extends WmiAbstractElisionBuilder implements WmiMathSemantics {

        /**
         * Get the text used when a single element has been
         * elided.
         * For example: "dell" would be used to display a model with 1 element elided.
         * <p/>
         * "[... 1 dell"
         *
         * @return The String that identifies in the user's language the elided element
         *         type.
         */
        @Override
        public String getSingleElisionMarkerText() {

            return SINGLE_ELISION_MARKER_TEXT;
        }

        /**
         * Get the text used when multiple elements have been
         * elided.
         * For example: "dell" would be used to display a model with N elements elided (N is some integer > 1)
         * <p/>
         * "[..." + N + " dell"
         *
         * @return The String that identifies in the user's language the elided element
         *         type.
         */
        @Override
        public String getElisionMarkerText() {

            return ELISION_MARKER_TEXT;
        }

        public static final String ELISION_MARKER_TEXT = "digits";

        public static final String SINGLE_ELISION_MARKER_TEXT = "digit";
        /**
         * The name of the line-breaking context for integers.
         */
        private static final String LINEBREAK_CONTEXT_NAME = "integer";

        @Override
        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
                throws WmiNoWriteAccessException {

            String numberStr = dag.getData();
            int length = numberStr.length();
            String semantics = numberStr;

            if (isElisionRequired(length)) {
                StringBuffer finalStr = new StringBuffer();
                // Example: 12000 digits with leftSample and rightSample of 5 show the first 5
                // digits, "[...11990 digits...]", then the last 5.
                int elisionSize = length - leftSample - rightSample;
                finalStr.append(numberStr.substring(0, leftSample));
                finalStr.append("[...");
                finalStr.append(elisionSize);
                finalStr.append(" ");
                if (elisionSize > 1) {
                    finalStr.append(getElisionMarkerText());
                } else {
                    finalStr.append(getSingleElisionMarkerText());
                }
                finalStr.append("...]");
                finalStr.append(numberStr.substring(length - rightSample, length));

                semantics = finalStr.toString();
            }

            // Display text and model text are the same string, so the text of an elided number no
            // longer holds every digit.
            String display = semantics;

            WmiMathModel model = new WmiNumericModel(docModel, display, semantics, context);
            // This replaces the implied semantics set by the constructor with semantics built from
            // the source DAG rather than from the possibly elided text.
            model.setSemantics(new WmiAssignedSemantics(dag));

            // If the number has a prefix (unary minus), add that as a separate token
            String prefix = getPrefix(context);
            // WmiIntPosBuilder returns "", so only a non-empty prefix wraps the number behind a
            // separate operator token.
            if (prefix != null && prefix.length() > 0) {
                WmiMathModel kids[] = new WmiMathModel[2];
                kids[0] = new WmiMathOperatorModel(docModel, prefix, prefix, context);
                kids[1] = model;
                try {
                    model = new WmiInlineMathModel(docModel, kids);
                    // the sign and the number are one value: the source DAG's, as the float builder's wrapper has
                    model.setSemantics(new WmiAssignedSemantics(dag));
                } catch (WmiInvalidModelInitializationException e) {
                    WmiErrorLog.log(e);
                }
            }
            return model;
        }

        /**
         * Get the name of the property used to store the
         * threshold length after which elision is applied.
         *
         * @return The String name for the threshold property.
         */
        @Override
        protected String getElisionThresholdProperty() {
            return "elisiondigitsthreshold";
        }

        /**
         * Get the name of the property used to store the
         * number of trailing elements to prepend after the
         * elision token is printed.
         *
         * @return The String name for the property.
         */
        @Override
        protected String getElisionAfterProperty() {
            return "elisiondigitsafter";
        }

        /**
         * Get the name of the property used to store the
         * number of leading elements to prepend before the
         * elision token is printed.
         *
         * @return The String name for the property.
         */
        @Override
        protected String getElisionBeforeProperty() {
            return "elisiondigitsbefore";
        }


        /**
         * Get the default threshold length after which elision is applied.
         *
         * @return The default threshold.
         */
        @Override
        protected int getDefaultElideThreshold() {
            return 10000;
        }

        /**
         * Return null or "" for no sign; any other string becomes a leading operator token.
         */
        public abstract String getPrefix(WmiMathContext context);
    }

    public static class WmiIntPosBuilder extends WmiIntBuilder {

        public String getPrefix(WmiMathContext context) {
            return "";
        }

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            WmiTextModel text = (WmiTextModel) model;
            String value = text.getText();

            return Dag.createDag(MapleNumbers.INTPOS_CASE, null, value, false);
        }
    }

    public static class WmiIntNegBuilder extends WmiIntBuilder {

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            String value = null;
            int dagType = MapleNumbers.INTPOS_CASE;

            // We have one of two types of models here. Either we
            // have a numeric model backed by a negative number ...
            if (model instanceof WmiTextModel) {
                WmiTextModel text = (WmiTextModel) model;
                value = text.getText();
                if (value.length() > 0
                        && (value.startsWith("&uminus0;") || value.startsWith("&minus;") || value
                        .startsWith(" \u2212 ") || value.startsWith("\u2212"))) {
                    value = value.substring(minusPrefixLength(value));
                    dagType = MapleNumbers.INTNEG_CASE;
                }
            } else if (model instanceof WmiInlineMathModel) {
                // ... or we have an inline model containing an
                // operator and a non-negative numeric model.
                WmiCompositeModel inline = (WmiCompositeModel) model;
                // Any other shape, or a non-text second child, leaves value null, and the method
                // then returns null.
                if (inline.getChildCount() == 2) {
                    WmiModel child = inline.getChild(1);
                    if (child instanceof WmiTextModel) {
                        value = ((WmiTextModel) child).getText();
                        dagType = MapleNumbers.INTNEG_CASE;
                    }
                }
            }

            return (value != null) ? Dag.createDag(dagType, null, value, false) : null;
        }

        public String getPrefix(WmiMathContext context) {
            // Procedure rules get the Unicode minus sign, other display gets the minus entity;
            // toDag recognises both.
            return context.useProcRules() ? "\u2212" : "&uminus0;";
        }
    }

    /**
     * @semclass mask
     */
    public static class WmiMaskBuilder implements WmiMathModelBuilder, WmiMathSemantics {

        private static final String EXPLICIT_EXPONENTIATION_OPERATOR = "^";

        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            // The separators follow the JVM default locale.
            DecimalFormatSymbols dfs = new DecimalFormatSymbols();
            WmiNumericFormatter formatter = new WmiNumericFormatter(Character.toString(dfs.getDecimalSeparator()), Character
                    .toString(dfs.getGroupingSeparator()));
            String mask = context.getFormatMask();

            com.tallezo.mathdoc.model.math.WmiNumericFormatter.WmiFormattedNumeric formatted = formatter.format(dag, mask);

            // Start building components
            String ten = new String("10");
            WmiTextModel multiplyModel = null;
            WmiTextModel baseModel = null;
            WmiModel exponentModel = null;

            WmiInlineMathModel model = new WmiInlineMathModel(docModel);
            WmiAbstractArrayCompositeModel composite = model;

            // check if there is digits
            String f = formatted.getMantissa();
            boolean noMantissa = false;
            boolean noDigits = true;// true while no digit has been found in the mantissa
            if (f != null) {
                for (int i = 0; i < f.length(); i++) {
                    if (Character.isDigit(f.charAt(i))) {
                        noDigits = false;
                        break;
                    }
                }
            }
            // A mantissa without any digit counts as absent, and typeset display then drops the
            // times sign before the power of ten.
            if (f == null || noDigits) {
                noMantissa = true;
            }
            // Make sure a negative value carries its sign
            if (formatted.getSign() == -1 && (f.length() == 0 || f.charAt(0) != '-')) {
                f = new StringBuilder("-").append(f).toString();
            }

            WmiTextModel negativeModel = null;

            WmiTextModel mantissaModel = null;

            // An empty mantissa adds neither sign nor digits, only the power of ten if there is
            // one.
            if (f.length() > 0) {
                if (f.charAt(0) == '-') {
                    negativeModel = new WmiMathOperatorModel(docModel, "&uminus0;", "&uminus0;", context);
                    composite.appendChild(negativeModel);
                    f = f.substring(1);
                }

                mantissaModel = new WmiNumericModel(docModel, f, f, context);
                composite.appendChild(mantissaModel);
            }

            String sciNotexp = formatted.getExponent();
            if (sciNotexp != null) {

                char firstChar = sciNotexp.charAt(0);

                String sign = "";
                if (firstChar == '-' || firstChar == '+') {
                    sciNotexp = sciNotexp.substring(1);
                    sign = Character.toString(firstChar);
                }
                // Engineering notation hides a zero exponent. The parse runs only in that mode and
                // throws NumberFormatException on non-numeric text.
                if (!context.isEngineeringNotation() || Long.parseLong(sciNotexp) != 0) {
                    multiplyModel = new WmiMathOperatorModel(docModel, "&times;", "&times;", context);

                    // exponentiation
                    baseModel = new WmiNumericModel(docModel, ten, ten, context);
                    if (sign.length() == 0) {
                        exponentModel = new WmiNumericModel(docModel, sciNotexp, sciNotexp, context);
                    } else {
                        WmiNumericModel sciExponentNumberModel = new WmiNumericModel(docModel, sciNotexp, sciNotexp, context);
                        WmiMathOperatorModel sciSignModel = new WmiMathOperatorModel(docModel, sign, sign, context);
                        exponentModel = new WmiInlineMathModel(docModel);
                        ((WmiInlineMathModel) exponentModel).appendChild(sciSignModel);
                        ((WmiInlineMathModel) exponentModel).appendChild(sciExponentNumberModel);
                    }

                    if (!context.useProcRules()) {
                        // Typeset display shows the exponent as a superscript of the base
                        if (!noMantissa) {
                            composite.appendChild(multiplyModel);
                        }
                        WmiSuperscriptModel sm = new WmiSuperscriptModel(docModel, baseModel, exponentModel, context);
                        composite.appendChild(sm);
                    } else {
                        // Procedure rules always write the dot, base, caret and exponent, even
                        // with no mantissa.
                        composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel, "&sdot;", context));
                        composite.appendChild(baseModel);
                        composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel,
                                EXPLICIT_EXPONENTIATION_OPERATOR, context));
                        composite.appendChild(exponentModel);
                    }

                }
            }

            float[] colorarray = formatted.getRGBColor();
            Color color = null;
            // The mask's own colour wins over the style foreground. Its components must lie in
            // 0..1, or the Color constructor throws IllegalArgumentException.
            if (colorarray != null) {
                color = new Color(colorarray[0], colorarray[1], colorarray[2]);
            } else if (context.getStyle() != null) {
                color = new Color(context.getStyle().getForeground());
            }

            if (color != null) {
                if (mantissaModel != null) {
                    mantissaModel.addAttribute("foreground", color);
                }
                // The exponent, times and base models are created together, so a non-null exponent
                // means the other two are set. Under procedure rules the times model is coloured
                // even though it is never added.
                if (exponentModel != null) {
                    multiplyModel.addAttribute("foreground", color);
                    exponentModel.addAttribute("foreground", color);
                    baseModel.addAttribute("foreground", color);
                }
            }

            // The wrapper holds the source DAG as its semantics; this builder's own toDag returns
            // null.
            WmiMathActionModel wrapper = new WmiMathActionModel(docModel);
            wrapper.addAttribute("actiontype", "tallezo:numeric_formatting");
            wrapper.setSemantics(new WmiAssignedSemantics(dag));
            try {
                // The lock is always released in finally. A failed insert is only printed, and the
                // wrapper is returned without the number.
                WmiModelLock.writeLock(wrapper, true);
                wrapper.addChild(model, 0);
            } catch (WmiNoWriteAccessException e) {
                e.printStackTrace();
            } catch (WmiModelIndexOutOfBoundsException e) {
                e.printStackTrace();
            } finally {
                WmiModelLock.writeUnlock(wrapper);
            }

            return wrapper;
        }

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            return null;
        }
    }

    static public class WmiRationalBuilder implements WmiMathModelBuilder, WmiMathSemantics {

        private static final WmiInlineRationalSemantics INLINE_RATIONAL_SEMANTICS = new WmiInlineRationalSemantics();

        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            boolean negate = false;
            Dag numeratorDag = dag.getChild(0);
            // A negative numerator is made positive so the sign is shown once, in front of the
            // whole fraction.
            if (DagUtil.isNegative(numeratorDag)) {
                negate = true;
                numeratorDag = DagUtil.negate(numeratorDag);
            }

            WmiMathModel numerator = WmiMathFactory.createMath(docModel, numeratorDag, context);
            WmiMathModel denominator = WmiMathFactory.createMath(docModel, dag.getChild(1), context);

            WmiMathModel model = null;
            // The inline form gets INLINE_RATIONAL_SEMANTICS from createInlineFraction, and the
            // typeset fraction gets the source DAG, as does the sign wrapper built below.
            if (context.useProcRules()) {
                model = createInlineFraction(docModel, numerator, denominator, context);
            } else {
                model = new WmiFractionModel(docModel, numerator, denominator, context);
                model.setSemantics(new WmiAssignedSemantics(dag));
            }

            if (negate) {
                WmiMathModel[] kids = new WmiMathModel[2];
                String prefix = context.useProcRules() ? "\u2212" : "&uminus0;";
                kids[0] = new WmiMathOperatorModel(docModel, prefix, prefix, context);
                kids[1] = model;
                try {
                    model = new WmiInlineMathModel(docModel, kids);
                    model.setSemantics(new WmiAssignedSemantics(dag));
                } catch (WmiInvalidModelInitializationException e) {
                    WmiErrorLog.log(e);
                }
            }

            return model;
        }

        public static WmiMathModel createInlineFraction(WmiMathDocumentModel docModel, WmiMathModel numerator,
                WmiMathModel denominator, WmiMathContext context) throws WmiNoWriteAccessException {

            WmiInlineMathModel model = new WmiInlineMathModel(docModel);
            // WmiInlineRationalSemantics depends on this order: the numerator at 0, "/" at 1 and
            // the denominator at 2.
            WmiMathModel[] children = new WmiMathModel[3];
            children[0] = numerator;
            children[1] = WmiMathFactory.createMathOperatorToken(docModel, "/", context);
            children[2] = denominator;

            try {
                model.replaceChildren(children, 0, 0);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }

            model.setSemantics(INLINE_RATIONAL_SEMANTICS);

            return model;
        }

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            // Expects the typeset fraction, with the numerator at 0 and the denominator at 1; the
            // inline form goes through WmiInlineRationalSemantics instead.
            WmiCompositeModel composite = (WmiCompositeModel) model;
            WmiMathModel numerator = (WmiMathModel) composite.getChild(0);
            WmiMathModel denominator = (WmiMathModel) composite.getChild(1);
            Dag[] children = { null, null };
            children[0] = numerator.toDag();
            children[1] = denominator.toDag();
            return Dag.createDag(MapleNumbers.RATIONAL_CASE, children, null, false);
        }
    }

    public boolean isCrossBoundarySubselectable() {
        return false;
    }

    public boolean isSubselectable() {
        return true;
    }

    /**
     * offset must lie within the text, or substring throws. The copy starts with implied semantics
     * from the constructor, not this model's semantics.
     */
    protected WmiTextModel createSubModel(int offset) throws WmiNoReadAccessException {

        WmiTextModel copy = new WmiNumericModel(getDocument(), getText().substring(offset), getText().substring(offset),
                new WmiMathContext((WmiFontAttributeSet) getAttributes()));
        return copy;
    }

    /**
     * @semclass complex
     */
    public static class WmiComplexBuilder implements WmiMathModelBuilder, WmiMathSemantics {

        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            // The shown symbol comes from the context, but toDag always builds the same DAG from
            // DagConstants.ONE, whatever the text says.
            String iunit = context.getImaginaryUnit();
            WmiMathModel model = new WmiNumericModel(docModel, iunit, iunit, context);
            model.setSemantics(this);
            return model;
        }

        public Dag toDag(WmiMathModel model) {
            Dag[] children = new Dag[1];
            children[0] = DagConstants.ONE;

            return Dag.createDag(MapleNumbers.COMPLEX_CASE, children, null, false);
        }

    }

    /**
     * @semclass float
     */
    static public class WmiFloatBuilder implements WmiRenderContextAwareBuilder, WmiMathModelBuilder, WmiMathSemantics {

        /**
         * This is index 8, the closing ';' of the 9-character minus entity. buildFloatString uses
         * it to find where the digits of a negative number begin when a carry runs off the front.
         */
        private static final int ROUNDING_MINUS_LENGTH_COND = "&uminus0;".length() - 1;

        private static final char ROUNDING_MINUS_STOP_CHAR =
                "&uminus0;".charAt(ROUNDING_MINUS_LENGTH_COND);

        /**
         * The indexes of the mantissa and exponent children of the
         * DAG nodes in the float list.
         */
        private static final int MANTISSA_DAG_INDEX = 0;
        private static final int EXPONENT_DAG_INDEX = 1;

        private static final String LINEBREAK_CONTEXT_NAME = "float";

        private static final int INFINITY_INDEX = 1;
        private static final String INFINITY_ID = "infinity";

        /**
         * A display precision of -1 indicates that the default
         * display precision should be used.
         */
        private static final int DEFAULT_DISPLAY_PRECISION = -1;

        private static final int SCIENTIFIC_NOTATION_THRESHOLD = 6;

        /**
         * The value of the float precision as of the last update
         * to a context for the builder.
         */
        private static int displayPrecision = DEFAULT_DISPLAY_PRECISION;

        /**
         * The explicit exponentiation operator.
         */
        private static final String EXPLICIT_EXPONENTIATION_OPERATOR = "^";

        private static final String UNDEFINED_NAME = "undefined";
        private static final String ZERO_STRING = "0";
        private static final String POINT_STRING = ".";
        private static final String TEN = "10";

        /**
         * Creates a Float model provided the
         * exponent and mantissa
         *
         * @param dag
         * @param docModel
         * @param context
         * @return the newly created WmiMathModel
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = null;
            // Only a two-child DAG produces a model; any other length returns null.
            if (dag.getLength() == 2) {
                model =
                        createFloatModel(dag.getChild(MANTISSA_DAG_INDEX), dag.getChild(EXPONENT_DAG_INDEX), dag, docModel,
                                context);

                model.setSemantics(new WmiAssignedSemantics(dag));
            }
            return model;
        }

        /**
         * @param mantissaDag
         * @param exponentDag
         * @param docModel
         * @param context
         * @return A WmiMathModel representing a NaN (Not a number)
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        protected WmiMathModel buildNaNModel(Dag mantissaDag, Dag exponentDag, WmiMathDocumentModel docModel,
                WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = null;
            if (DagUtil.isNameNamed(exponentDag, UNDEFINED_NAME) || DagUtil.isNameNamed(mantissaDag, UNDEFINED_NAME)) {
                // A type-2 mantissa of "1" maps to the plain undefined constant. Any other
                // mantissa is kept next to NAME_UNDEFINED under NAME_FLOAT so its value still
                // shows.
                if (mantissaDag.getData().equals("1") && mantissaDag.getType() == MapleNumbers.INTPOS_CASE) {
                    model = WmiMathFactory.createMath(docModel, DagConstants.UNDEFINED, context);
                } else {
                    // A type-16 mantissa is reduced to an integer first so getData below has
                    // digits to copy.
                    if (mantissaDag.getType() == MapleNumbers.SUM_CASE) {
                        mantissaDag = SumDagFactory.sumDagToIntegerDag(mantissaDag);

                    }

                    Dag[] expseqUndefined = {DagConstants.NAME_UNDEFINED};

                    Dag[] argsUndefined = {
                            DagConstants.NAME_FLOAT,
                            Dag.createDag(MapleNumbers.EXPSEQ_CASE,
                            new Dag[]{Dag.createDag(mantissaDag.getType(), null, mantissaDag.getData(), false),
                                    Dag.createDag(MapleNumbers.EXPSEQ_CASE, expseqUndefined, null, false)}, null, false)};

                    Dag UNDEFINED = Dag.createDag(MapleNumbers.FUNCTION_CASE, argsUndefined, null, false);
                    model = WmiMathFactory.createMath(docModel, UNDEFINED, context);
                }
            }
            return model;
        }

        /**
         * Returns 0 for fixed notation. Otherwise it returns the count of digits before the
         * decimal point, which is mantissa length plus exponent. Any result whose absolute value
         * is below SCIENTIFIC_NOTATION_THRESHOLD becomes 0. For example, "12345" with exponent -3
         * gives 2, so 0 (12.345); "123" with exponent 10 gives 13; "15" with exponent -10 gives
         * -8.
         */
        protected long calculateScientificNotationExponent(int mantissaLength, long exponent) {
            long expCount = 0;
            long mantExpDif = mantissaLength + exponent;
            if (exponent < 0 && Math.abs(mantExpDif) >= 5) {
                expCount = mantExpDif;
            } else if (exponent < 0) {
                expCount = 0;
            } else if (mantExpDif == 0) {
                expCount = mantExpDif;
            } else {
                expCount = mantExpDif;
            }

            expCount = (Math.abs(expCount) < SCIENTIFIC_NOTATION_THRESHOLD) ? 0 : expCount;

            return expCount;
        }

        protected WmiMathModel createScientificNotationModel(WmiMathDocumentModel docModel, String strMantissa,
                StringBuffer floatData, WmiMathContext context, long expCount)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = new WmiInlineMathModel(docModel);
            model.addAttributes(context.getStyle());
            WmiAbstractArrayCompositeModel composite = (WmiAbstractArrayCompositeModel) model;
            int rightLength = strMantissa.length();

            rightLength = (displayPrecision >= 0) ? displayPrecision + 1 : rightLength;
            // This forces exactly one digit before the point. A display precision, when set,
            // fixes the number of digits after the point.
            floatData = buildFloatString(floatData, strMantissa, 0, 0, 1, rightLength);
            // A one-digit mantissa has no fractional part, so "5" is shown as "5."; the
            // fixed-notation path likewise always ends up with a point.
            if (floatData.toString().indexOf(POINT_STRING) == -1) {
                floatData.append(POINT_STRING);
            }
            String f = floatData.toString();
            WmiMathModel mantissaModel = new WmiNumericModel(docModel, f, f, context);
            mantissaModel.setSemantics(this);
            // One digit stays before the point, so the shown power is expCount - 1. "123" with
            // exponent 10 gives expCount 13 and displays 1.23 × 10^12; "15" with exponent -10
            // gives -8 and 1.5 × 10^-9.
            String sciNotexp = Long.toString(expCount - 1);
            WmiMathModel baseModel = new WmiNumericModel(docModel, TEN, TEN, context);
            WmiMathModel exponentModel = new WmiNumericModel(docModel, sciNotexp, sciNotexp, context);

            composite.appendChild(mantissaModel);

            if (context.useProcRules()) {
                composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel, "&sdot;", context));
                composite.appendChild(baseModel);
                composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel, EXPLICIT_EXPONENTIATION_OPERATOR,
                        context));
                composite.appendChild(exponentModel);
            } else {

                // Typeset display shows the exponent as a superscript of the base, after a visible
                // product sign between the two numbers (1.5 and 10 side by side read as 1.510)
                composite.appendChild(WmiMathFactory.createMathOperatorToken(docModel,
                        WmiProductBuilder.EXPLICIT_MULTIPLICATION_OPERATOR, context));
                WmiSuperscriptModel sm = new WmiSuperscriptModel(docModel, baseModel, exponentModel, context);
                composite.appendChild(sm);
            }
            return model;
        }

        /**
         * Creates a Float model provided the
         * exponent and mantissa
         *
         * @param mantissaDag
         * @param exponentDag
         * @param fullDag
         * @param docModel
         * @param context
         * @return the newly created WmiMathModel
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        public WmiMathModel createFloatModel(Dag mantissaDag, Dag exponentDag, Dag fullDag, WmiMathDocumentModel docModel,
                WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = null;
            StringBuffer floatData = new StringBuffer();

            // Infinity and undefined are tested first because their exponent is not numeric;
            // calculateExponent would log the parse failure and use 0.
            model = buildFloatInfinityModel(mantissaDag, exponentDag, docModel, context);
            if (model == null) {
                model = buildNaNModel(mantissaDag, exponentDag, docModel, context);
            }

            if (model == null) {
                // Sums are reduced to integer DAGs before getData is read for digits.
                if (DagUtil.isSum(mantissaDag)) {
                    mantissaDag = SumDagFactory.sumDagToIntegerDag(mantissaDag);
                }
                if (DagUtil.isSum(exponentDag)) {
                    exponentDag = SumDagFactory.sumDagToIntegerDag(exponentDag);
                }
                boolean negative = DagUtil.isNegInt(mantissaDag);

                String strMantissa = mantissaDag.getData();
                long exponent = calculateExponent(exponentDag);
                int mantissaLength = strMantissa.length();
                long expCount = calculateScientificNotationExponent(mantissaLength, exponent);
                // Leading negative sign
                if (negative) {
                    // The sign goes into the buffer before any digit so both paths show it in
                    // front. The rounding carry in buildFloatString relies on it sitting at the
                    // very start.
                    floatData.append("&uminus0;");
                }

                if (expCount != 0) {
                    model = createScientificNotationModel(docModel, strMantissa, floatData, context, expCount);
                } else {
                    // Reaching here means the absolute value of mantissaLength + exponent is below
                    // 6, so the exponent lies within a few units of minus the mantissa length. The
                    // assertion only checks the cast when assertions are enabled.
                    assert (Math.abs(exponent) < Integer.MAX_VALUE);
                    int iexp = (int) exponent;
                    // leftHS is the number of digits before the point: "12345" with exponent -3
                    // gives 2 and "12.345".
                    int leftHS = mantissaLength + iexp;
                    int rightHS = mantissaLength;
                    int lpad = 0;
                    int rpad = 0;

                    // A point left of the first digit needs a "0" before it and zeros after it.
                    // "15" with exponent -5 gives leftHS -3, lpad 1, rpad 3 and "0.00015".
                    if (iexp < 0 && Math.abs(iexp) > mantissaLength) {
                        lpad = 1;
                        rpad = Math.abs(iexp) - mantissaLength;
                    }
                    // If a display precision is set, it fixes the number
                    // of digits to the right of the decimal point
                    rightHS = (displayPrecision >= 0) ? displayPrecision + leftHS : rightHS;
                    // A positive exponent extends the mantissa with zeros so buildFloatString has
                    // leftHS digits to copy. "12" with exponent 3 becomes "12000", and then
                    // "12000." below.
                    if (mantissaLength < leftHS) {
                        for (int i = 0; i < leftHS - mantissaLength; i++) {
                            strMantissa = new StringBuilder(String.valueOf(strMantissa)).append(ZERO_STRING).toString();
                        }
                    }
                    floatData = buildFloatString(floatData, strMantissa, lpad, rpad, leftHS, rightHS);

                    if (floatData.toString().indexOf(POINT_STRING) == -1) {
                        // No decimal point yet: append one, padded with zeros
                        // up to the display precision if one is set.
                        if (displayPrecision > 0) {
                            StringBuffer postZeros = new StringBuffer();
                            postZeros.append(POINT_STRING);
                            for (int i = 1; i <= displayPrecision; i++) {
                                postZeros.append(ZERO_STRING);
                            }
                            floatData.append(postZeros);
                        } else {
                            floatData.append(POINT_STRING);
                        }
                    }
                    String f = floatData.toString();
                    String display = f;

                    model = new WmiNumericModel(docModel, display, f, context);
                }
            }

            return model;
        }

        /**
         * Extracts the exponent from the Dag
         *
         * @param exp the Dag containing the exponent
         * @return the exponent as a long
         */
        public static long calculateExponent(Dag exp) {
            long exponent = 0;
            try {
                exponent = Long.parseLong(exp.getData());
                exponent = (exp.getType() == MapleNumbers.INTNEG_CASE) ? exponent * (-1) : exponent;
            } catch (Exception e) {
                WmiErrorLog.log(e);
                exponent = 0;
            }
            return exponent;
        }

        /**
         * Formats the mantissa digits as a decimal string, rounding
         * at the last displayed digit.
         *
         * @param floats
         * @param mantissa
         * @param lprepad
         * @param rprepad
         * @param leftHandSide
         * @param rightHandSide
         * @return the buffer holding the formatted float
         */
        public static StringBuffer buildFloatString(StringBuffer floats, String mantissa, int lprepad, int rprepad,
                int leftHandSide, int rightHandSide) {
            char[] mantChars = mantissa.toCharArray();
            char digit;
            int mantLength = mantChars.length;
            int pos = 0;

            for (int i = 0; i < lprepad; i++) {
                floats.append(ZERO_STRING);
            }

            // leftHandSide must not exceed the mantissa length, or this loop indexes past
            // mantChars. createFloatModel pads the mantissa with zeros first. A negative
            // leftHandSide adds nothing here.
            for (; pos < leftHandSide; pos++) {
                floats.append(mantChars[pos]);
            }
            // only add a fractional part when there are digits past the left hand side
            if (mantLength != leftHandSide) {
                // Add decimal point and prepended zeros, if any
                floats.append(POINT_STRING);

                for (int i = 0; i < rprepad; i++) {
                    floats.append(ZERO_STRING);
                }
                // keep adding numbers after the decimal point
                for (; pos < rightHandSide; pos++) {
                    // need more zeros after the end of mantissa
                    if (pos >= mantLength) {
                        floats.append(ZERO_STRING);
                    } else
                        // prepare for rounding at the last digit
                        if (pos == rightHandSide - 1 && mantChars.length > rightHandSide) {
                            // Round the last digit according to the digit after it
                            digit = mantChars[pos + 1];
                            if (digit > '4' && digit <= '9') {
                                digit = mantChars[pos];
                                // When the digit being rounded is a 9, a 0 is written in its place
                                // and the carry walks left. Each 9 becomes 0, the point is
                                // skipped, and the first other digit is incremented. A 1 is
                                // inserted in front when every digit was 9. For example, mantissa
                                // "9996" with leftHandSide 1 and rightHandSide 3 becomes "10.00".
                                if (digit == '9') {
                                    floats.append('0');
                                    int index = floats.length() - 2;

                                    for (; index > -1; index--) {
                                        digit = floats.charAt(index);
                                        // handle point
                                        if (digit == POINT_STRING.charAt(0)) {
                                            // A point at index 0 means there is no whole digit to
                                            // carry into, so the carry becomes a leading 1.
                                            if (index > 0) {
                                                continue;
                                            } else {// last case
                                                floats.insert(0, "1");
                                                break;
                                            }
                                        }
                                        // handle minus to the left of the point
                                        if (digit == ROUNDING_MINUS_STOP_CHAR && index == ROUNDING_MINUS_LENGTH_COND) {

                                            floats.insert(index + 1, "1");
                                            break;
                                        }
                                        // middle cases
                                        if (digit != '9') {
                                            digit++;
                                            String val = Character.toString(digit); // get the char
                                            floats.replace(index, index + 1, val);
                                            break;
                                        }
                                        floats.setCharAt(index, '0');
                                        if (index == 0) {// last case
                                            floats.insert(0, "1");
                                        }
                                    }
                                } else {
                                    // The digit is not a 9 here, so incrementing the character
                                    // keeps it within '1'..'9'.
                                    floats.append(++digit);
                                }
                            } else {
                                floats.append(mantChars[pos]);
                            }
                        } else {
                            floats.append(mantChars[pos]);
                        }
                }
            }
            // leading point ".123"
            if (floats.length() > 0) {
                // A result like ".15" (mantissa "15", leftHandSide 0) gets a leading zero and
                // becomes "0.15".
                if (floats.charAt(0) == POINT_STRING.charAt(0)) {
                    floats.insert(0, ZERO_STRING.charAt(0));
                }
                // leading minus sign
                if (floats.indexOf("&uminus0;" + POINT_STRING) == 0) {
                    floats.insert(ROUNDING_MINUS_LENGTH_COND + 1, ZERO_STRING.charAt(0));
                }
            }
            return floats;
        }

        /**
         * Creates a model for the Float infinity value if the provided
         * exponent is indeed positive infinity taking the mantissa into
         * account.
         *
         * @param mantissaDag
         * @param exponentDag
         * @param docModel
         * @param context
         * @return A numeric WmiMathModel that represents Float Infinity
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        public WmiMathModel buildFloatInfinityModel(Dag mantissaDag, Dag exponentDag, WmiMathDocumentModel docModel,
                WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = null;
            if (isFloatInfinity(exponentDag)) {
                boolean negative = false;

                // A type-16 mantissa or exponent is reduced to an integer and tested for minus
                // one. After that, a type-1 mantissa or exponent also marks the value negative.
                if (mantissaDag.getType() == MapleNumbers.SUM_CASE) {
                    Dag integerDag = SumDagFactory.sumDagToIntegerDag(mantissaDag);
                    negative = DagUtil.isMinusOne(integerDag);
                }
                if (exponentDag.getType() == MapleNumbers.SUM_CASE) {
                    Dag integerDag = SumDagFactory.sumDagToIntegerDag(exponentDag);
                    negative = DagUtil.isMinusOne(integerDag);
                }

                if (!negative) {
                    negative = mantissaDag.getType() == MapleNumbers.INTNEG_CASE ||
                            exponentDag.getType() == MapleNumbers.INTNEG_CASE;
                }

                Dag infinity =
                        (negative) ? DagConstants.MINUS_INFINITY : DagConstants.INFINITY;
                model = WmiMathFactory.createMath(docModel, infinity, context);
            }

            return model;
        }

        private boolean isFloatInfinity(Dag exponentDag) {
            // Two shapes count as infinity: a type-8 DAG whose data is "infinity", or a type-16
            // DAG whose child at INFINITY_INDEX has that data.
            if (exponentDag.getType() == MapleNumbers.NAME_CASE && exponentDag.getData().equals(INFINITY_ID)
                    || exponentDag.getType() == MapleNumbers.SUM_CASE &&
                    exponentDag.getChild(INFINITY_INDEX).getData().equals(INFINITY_ID)) {
                return true;
            }

            return false;
        }

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {

            Dag dag = null;
            // Floats are represented as text models.
            if (model instanceof WmiTextModel) {
                String text = ((WmiTextModel) model).getText();
                // Strip leading zeroes from the string
                int start = 0;
                // start counts the leading '0' characters, so "0.05" gives start 1, which equals
                // the point position in the first case below.
                for (; start < text.length(); start++) {
                    if (text.charAt(start) == '0') {
                        continue;
                    } else {
                        break;
                    }
                }
                // Need to handle several types of special cases here
                // 1) start with the decimal point, such as .05 or .40
                // 2) contain no decimal point at all, such as 40000
                // 3) and the normal case, where the decimal point appears in the string, so it
                // implies a positive exponent
                int decimalPosition = text.indexOf('.');

                Dag[] children = new Dag[2];
                // Decompose the string representation of the double into
                // a mantissa and exponent.
                int dagSign = MapleNumbers.INTPOS_CASE;
                if (text.startsWith("&uminus0;") || text.startsWith("&minus;") || text.startsWith(" \u2212 ")
                        || text.startsWith("\u2212")) {
                    int minusLength = minusPrefixLength(text);
                    text = text.substring(minusLength);
                    dagSign = MapleNumbers.INTNEG_CASE;
                    decimalPosition -= minusLength;// adjust for negative sign
                }
                // The point follows the leading zeros directly. "0.05" gives mantissa "05" and a
                // type-1 exponent of 2, which calculateExponent reads as -2.
                if (decimalPosition == start) {
                    children[0] = Dag.createDag(dagSign, null, text.substring(start + 1), false);
                    children[1] = Dag.createDag(MapleNumbers.INTNEG_CASE, null, Integer.toString(text.length() - start -
                            1), false);
                } else if (decimalPosition > 0) {
                    // For "12.345", shift is 3 and the mantissa is "12345", giving 12345 × 10^-3.
                    int shift = text.length() - decimalPosition - 1;
                    if (decimalPosition < (text.length() - 1)) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(text.substring(start, decimalPosition));
                        sb.append(text.substring(decimalPosition + 1));
                        children[0] = Dag.createDag(dagSign, null, sb.toString(), false);
                        children[1] = (shift > 0) ? Dag.createDag(MapleNumbers.INTNEG_CASE, null, Integer.toString(shift), false) :
                                Dag.createDag(MapleNumbers.INTPOS_CASE, null, Integer.toString(-shift), false);
                    } else {
                        // A trailing point, as in "12.", is dropped and the exponent is zero.
                        children[0] = Dag.createDag(dagSign, null, text.substring(start, text.length() - 1), false);
                        children[1] = DagConstants.ZERO;
                    }
                } else {
                    // Text with no point, such as "40000", becomes the whole mantissa with a zero
                    // exponent.
                    children[0] = Dag.createDag(dagSign, null, text, false);
                    children[1] = DagConstants.ZERO;
                }
                dag = Dag.createDag(MapleNumbers.FLOAT_CASE, children, null, false);
            }
            return dag;
        }

        /**
         * Store the current value of the precision in
         * the context stored by the builder. Changes to the
         * Doubles that are rendered depend on this.
         *
         * @param context the render context that contains
         *                a set of values appropriate for the state of the
         *                application at the time of the call
         */
        public void updateContext(DagRenderContext context) {
            // This changes the formatting of all float builders at once, not only this instance.
            displayPrecision = context.getInterfaceProperty("displayprecision", DEFAULT_DISPLAY_PRECISION);
        }
    }

    /**
     * Creates an hfloat builder that extends the float builder. This
     * needs to do some processing, and then pass it on for processing
     * as a normal float.
     */
    public static class WmiHFloatBuilder extends WmiFloatBuilder {

        /**
         * Maximum number of significant digits of a hardware float.
         */
        private static final int MAX_HFLOAT_DIGITS = 15;

        /**
         * Special values map to HFloat of infinity or undefined. All others are split into an
         * integer mantissa and a power of ten and formatted as an ordinary float.
         */
        public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context)
                throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = null;

            // Double.toString gives "Infinity", "-Infinity" or "NaN" for the special values.
            // Otherwise it gives a decimal or E form such as "123.45" or "1.5E-10".
            double value = HfloatDagFactory.getDoubleValue(dag);
            String strValue = Double.toString(value);

            // Need to handle two special cases: infinity and nan
            if (strValue.equals("Infinity")) {
                model = createHFloatModel(docModel, context, "infinity", false);
            } else if (strValue.equals("-Infinity")) {
                model = createHFloatModel(docModel, context, "infinity", true);
            } else if (strValue.equals("NaN")) {
                model = createHFloatModel(docModel, context, "undefined", false);
            } else {
                String mantissa = strValue;
                int expPos = strValue.indexOf('E');
                int shift = 0;
                if (expPos >= 0) {
                    shift = Integer.parseInt(strValue.substring(expPos + 1));
                    mantissa = strValue.substring(0, expPos);
                }
                int decimalPos = mantissa.indexOf('.');
                if (decimalPos >= 0) {
                    // Moving the point to the end lowers the power by the number of fractional
                    // digits. "1.5E-10" becomes mantissa "15" with shift -11; "123.45" becomes
                    // "12345" with -2.
                    shift -= (mantissa.length() - decimalPos) - 1;
                    mantissa = (decimalPos != 0) ? mantissa.substring(0, decimalPos) + mantissa.substring(decimalPos + 1) :
                            mantissa.substring(decimalPos + 1);
                }


                int mantissaType = MapleNumbers.INTPOS_CASE;
                int expType = MapleNumbers.INTPOS_CASE;
                // "-0.001" arrives here as "-0001". The minus becomes a type-1 mantissa and the
                // leading zeros stay, giving 0001 × 10^-3, shown as 0.001 after the minus sign.
                if (mantissa.length() > 0 && mantissa.startsWith("-")) {
                    mantissaType = MapleNumbers.INTNEG_CASE;
                    mantissa = mantissa.substring(1);
                }

                // The sign of the power moves into the exponent DAG type; calculateExponent reads
                // type 1 as negative.
                if (shift < 0) {
                    shift = -shift;
                    expType = MapleNumbers.INTNEG_CASE;
                }

                Dag mantissaDag = Dag.createDag(mantissaType, null, mantissa, false);
                Dag expDag = Dag.createDag(expType, null, Integer.toString(shift), false);

                model = createFloatModel(mantissaDag, expDag, dag, docModel, context);
                // A text model gets this builder as semantics, so toDag rebuilds a DAG from the
                // displayed text through the inherited WmiFloatBuilder.toDag; a composite keeps the source DAG.
                if (model instanceof WmiTextModel) {
                    model.setSemantics(this);
                } else {
                    model.setSemantics(new WmiAssignedSemantics(dag));
                }
            }

            return model;
        }

        /**
         * Creates a model for the either the HFloat infinity or undefined
         * value.
         *
         * @param docModel
         * @param context
         * @param name Name of value
         * @param negative true to negate the value
         * @return A WmiMathModel that represents the HFloat value
         * @throws WmiNoReadAccessException
         * @throws WmiNoWriteAccessException
         */
        private WmiMathModel createHFloatModel(WmiMathDocumentModel docModel, WmiMathContext context, String name,
                boolean negative) throws WmiNoReadAccessException, WmiNoWriteAccessException {

            WmiMathModel model = null;
            // A type-8 DAG is the form isFloatInfinity accepts. A negative value pairs it with
            // DagConstants.MINUS_ONE in a type-16 node, and the result is the single argument of
            // an HFloat function DAG.
            Dag[] args = {Dag.createDag(MapleNumbers.NAME_CASE, null, name, false)};
            if (negative) {
                Dag[] sumArgs = {args[0], DagConstants.MINUS_ONE};
                args[0] = Dag.createDag(MapleNumbers.SUM_CASE, sumArgs, null, false);
            }
            Dag funcDag = FunctionDagFactory.createFunctionDag("HFloat", args);

            model = WmiMathFactory.createMath(docModel, funcDag, context);

            return model;
        }
    }

    /**
     * This implementation of {@link WmiMathSemantics} is used to create the DAG for an inline fraction, which is
     * constructed when 'procedure', or Pretty Print display rules are used.
     * 
     */
    public static class WmiInlineRationalSemantics implements WmiMathSemantics {

        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            // The input placeholder an updated row puts in front of the numerator moves the rest on by one.
            int first = WmiModelUtil.isEmptyIdentifierModel(composite.getChild(0)) ? 1 : 0;
            WmiMathModel numerator = (WmiMathModel) composite.getChild(first);
            // The "/" operator added by createInlineFraction follows the numerator.
            WmiMathModel denominator = (WmiMathModel) composite.getChild(first + 2);

            Dag[] children = { null, null };
            children[0] = numerator.toDag();
            children[1] = denominator.toDag();
            WmiSemanticDagUtil.fillNullDags(children);
            return Dag.createDag(MapleNumbers.RATIONAL_CASE, children, null, false);
        }
    }

}
