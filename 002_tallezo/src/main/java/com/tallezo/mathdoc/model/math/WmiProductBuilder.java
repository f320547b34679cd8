package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiInvalidModelInitializationException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

/**
 * Handles building product and quotient models
 */
public class WmiProductBuilder implements WmiMathModelBuilder, WmiMathSemantics {

    /**
     * The <code>WmiRationalProductSemantics</code> class converts a numerator/denominator model into a product DAG
     * with the denominator raised to the power -1.
     */
    private static class WmiRationalProductSemantics implements WmiMathSemantics {

        /**
         * @see com.tallezo.mathdoc.model.math.WmiMathSemantics#toDag(com.tallezo.mathdoc.model.math.WmiMathModel)
         */
        public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
            // The model must be a composite with the numerator at child 0 and the denominator at
            // child 1, as createModel builds it.
            WmiCompositeModel composite = (WmiCompositeModel) model;
            WmiMathModel numerator = (WmiMathModel) composite.getChild(0);
            WmiMathModel denominator = (WmiMathModel) composite.getChild(1);

            // Two base/power pairs: the numerator to the power ONE and the denominator to
            // MINUS_ONE, e.g. a/b becomes [a, 1, b, -1].
            Dag[] children = new Dag[4];

            children[0] = numerator.toDag();
            children[1] = DagConstants.ONE;
            children[2] = denominator.toDag();
            children[3] = DagConstants.MINUS_ONE;

            // replace any null child dags with question mark placeholders
            WmiSemanticDagUtil.fillNullDags(children);

            // Same type code that toDag below uses, so a fraction converts back to the product it
            // was built from.
            return Dag.createDag(MapleNumbers.PROD_CASE, children, null, false);
        }
    }

    /**
     * Used between two numeric terms outside proc rules, so that 2 times 3 is not shown as 23.
     */
    public static final String EXPLICIT_MULTIPLICATION_OPERATOR = "&sdot;";
    public static final String PROC_MULTIPLICATION_OPERATOR = "*";
    public static final String IMPLICIT_MULTIPLICATION_OPERATOR = "&InvisibleTimes;";

    private static final WmiMathSemantics RATIONAL_SEMANTICS = new WmiRationalProductSemantics();

    private static final String LINEBREAK_CONTEXT_NAME = "product";

    /**
     * Generate a model from a DAG.
     * 
     * @param dag
     *            DAG representing the model.
     * @param docModel
     *            document model
     * @param context
     *            formatting context
     * @return a model representing the DAG and formatting stored in the
     *         context.
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, WmiMathContext context) throws WmiNoReadAccessException, WmiNoWriteAccessException {

        WmiMathModel denominator = null;
        WmiMathModel model = null;
        int size = dag.getLength();
        int numeratorTerms = 0;
        int denominatorTerms = 0;
        // When the first child has type 3, the first pair is a leading factor handled apart from
        // the loop, so term pairs start at index 2.
        int start = (dag.getChild(0).getType() == MapleNumbers.RATIONAL_CASE) ? 2 : 0;
        int i;
        // Children alternate base, power. A power equal to MINUS_ONE puts the base in the
        // denominator; any other power puts it in the numerator.
        for (i = start; i < size; i += 2) {
            Dag power = dag.getChild(i + 1);
            if (power.equals(DagConstants.MINUS_ONE)) {
                denominatorTerms++;
            } else {
                numeratorTerms++;
            }
        }

        // If there are no numerator terms and
        // there is a leading rational, and the number of
        // denominator terms is positive, then the leading rational is
        // merged into the numerator and denominator
        boolean mergeLeadingRational = false;
        // For example, a leading 2/3 times x^-1 gives numerator 2 over denominator 3 x, instead of
        // 2/3 followed by 1/x.
        if (start > 0 && numeratorTerms == 0 && denominatorTerms > 0) {
            mergeLeadingRational = true;
            numeratorTerms++;
            denominatorTerms++;
        }

        // Terms alternate with operator slots, so n terms need 2n-1 slots; 3 terms fill [t, op, t,
        // op, t].
        int narraysize = (numeratorTerms > 0) ? numeratorTerms * 2 - 1 : 0;
        int darraysize = (denominatorTerms > 0) ? denominatorTerms * 2 - 1 : 0;
        WmiMathModel[] numeratorKids = new WmiMathModel[narraysize];
        WmiMathModel[] denominatorKids = new WmiMathModel[darraysize];
        int numeratorPrecedence = 3;
        int denominatorPrecedence = 3;
        int ncount = 0;
        int dcount = 0;
        int precedence = 0;

        if (mergeLeadingRational) {
            Dag rational = dag.getChild(0);
            Dag num = rational.getChild(0);
            Dag den = rational.getChild(1);

            precedence = DagBuilder.getPrecedence(num);
            if (precedence > numeratorPrecedence) {
                numeratorPrecedence = precedence;
            }
            precedence = DagBuilder.getPrecedence(den);
            if (precedence > denominatorPrecedence) {
                denominatorPrecedence = precedence;
            }
            // The merged parts take slot 0 of each side, so the loop below continues from slot 1.
            addTerm(num, numeratorKids, docModel, context, 0, false);
            ncount++;
            addTerm(den, denominatorKids, docModel, context, 0, false);
            dcount++;
        }

        for (i = start; i < size; i += 2) {
            Dag base = dag.getChild(i);
            Dag power = dag.getChild(i + 1);
            precedence = DagBuilder.getPrecedence(base);
            if (power.equals(DagConstants.MINUS_ONE)) {

                // if the number of terms in the denominator is greater
                // than 1 then we need to parenthesize the denominator

                if (precedence > denominatorPrecedence) {
                    denominatorPrecedence = precedence;
                }
                addTerm(base, denominatorKids, docModel, context, dcount, denominatorTerms > 1);
                // The first term fills slot 0 and each later term adds an operator and a term, so
                // after k terms dcount is 2k-1.
                dcount += (dcount == 0) ? 1 : 2;
            } else {
                if (precedence > numeratorPrecedence) {
                    numeratorPrecedence = precedence;
                }
                addTerm(base, numeratorKids, docModel, context, ncount, numeratorTerms > 1);
                ncount += (ncount == 0) ? 1 : 2;
            }
        }

        // More than one term forces precedence 4. Under proc rules that brackets a multi-term
        // denominator (>= 4) but not a multi-term numerator (> 4).
        if (ncount > 1) {
            numeratorPrecedence = 4;
        }
        if (dcount > 1) {
            denominatorPrecedence = 4;
        }

        if (dcount > 0) {
            WmiMathModel top = null;
            try {
                denominator = new WmiInlineMathModel(docModel, denominatorKids);
                denominator.setSemantics(this);
            } catch (WmiInvalidModelInitializationException e) {
                WmiErrorLog.log(e);
            }
            if (ncount > 0) {
                // Gives top a value if the constructor below throws, so setSemantics is never
                // called on null.
                top = new WmiInlineMathModel(docModel); // just to have something here,
                // it gets replaced anyway:
                try {
                    top = new WmiInlineMathModel(docModel, numeratorKids);
                } catch (WmiInvalidModelInitializationException e) {
                    WmiErrorLog.log(e);
                }
                top.setSemantics(this);
            } else {
                // All terms went to the denominator, so the numerator is shown as 1; x^-1 becomes
                // 1/x.
                top = WmiMathFactory.createMathNumericToken(docModel, "1", context);
            }

            if (context.useProcRules()) {
                if (numeratorPrecedence > MapleNumbers.PROD_PRECEDENCE) {
                    top = WmiMathFactory.addBrackets(top, context);
                }
                if (denominatorPrecedence >= MapleNumbers.PROD_PRECEDENCE) {
                    // the denominator is also bracketed at precedence 4
                    denominator = WmiMathFactory.addBrackets(denominator, context);
                }
            }

            if (context.useProcRules()) {
                model = WmiNumericModel.WmiRationalBuilder.createInlineFraction(docModel, top, denominator, context);
                // Both fraction layouts convert back through RATIONAL_SEMANTICS, which rebuilds
                // the numerator/denominator product.
                model.setSemantics(RATIONAL_SEMANTICS);
            } else {
                model = new WmiFractionModel(docModel, top, denominator, context);
                model.setSemantics(RATIONAL_SEMANTICS);
            }
        } else {
            try {
                WmiMathModel inline = new WmiInlineMathModel(docModel, numeratorKids);
                inline.setSemantics(this);
                if (numeratorPrecedence > MapleNumbers.PROD_PRECEDENCE) {
                    model = WmiMathFactory.addBrackets(inline, context);
                    model.setSemantics(this);
                } else {
                    model = inline;
                }
            } catch (WmiInvalidModelInitializationException e) {
                WmiErrorLog.log(e);
            }
        }

        // A leading factor that was not merged is placed in front as [factor, operator, product].
        if (start != 0 && !mergeLeadingRational) {
            WmiInlineMathModel inline = null;
            WmiMathModel rational = WmiMathFactory.createMath(docModel, dag.getChild(0), context);
            WmiMathModel[] parts = new WmiMathModel[3];
            parts[0] = rational;

            // Same operator choice as addTerm: "*" under proc rules, the explicit dot when both
            // sides are numeric, otherwise invisible times.
            if (context.useProcRules()) {
                parts[1] = WmiMathFactory.createMathOperatorToken(docModel, PROC_MULTIPLICATION_OPERATOR, context);
            } else if (rational.getTag() == WmiModelTag.MATH_NUMERIC && model.getTag() == WmiModelTag.MATH_NUMERIC) {
                parts[1] = WmiMathFactory.createMathOperatorToken(docModel, EXPLICIT_MULTIPLICATION_OPERATOR, context);
            } else {
                parts[1] = WmiMathFactory.createMathOperatorToken(docModel, IMPLICIT_MULTIPLICATION_OPERATOR, context);
            }
            parts[2] = model;

            try {
                inline = new WmiInlineMathModel(docModel, parts);
            } catch (WmiInvalidModelInitializationException e) {
                WmiErrorLog.log(e);
            }
            model = inline;
            model.setSemantics(this);
        }
        // Labelling is checked last, so a label covers the whole result, including any leading
        // factor.
        if (context.shouldSubExpressionLabel(model, dag)) {
            model = context.createSubexpressionLabel(model, dag);
        }

        return model;
    }

    /**
     * Converts the model to a DAG, unwrapping a product with a single term.
     * 
     * @param model
     * @return the DAG of the model, or its only term if it is a single-term product
     * @throws WmiNoReadAccessException
     */
    private Dag getTestDag(WmiMathModel model) throws WmiNoReadAccessException {
        Dag testDag = model.toDag();
        if (DagUtil.isProd(testDag) && testDag.getLength() == 2) {
            testDag = testDag.getChild(0);
        }
        return testDag;
    }

    /**
     * Adds a term to the list of children being generated. The way multiplication is denoted depends on the terms being
     * added. This function is responsible for checking term characteristics to determine the correct format.
     * 
     * @param term
     *            DAG representing the term being added.
     * @param modelkids
     *            array being filled for the production of a composite model.
     * @param docModel
     *            document model
     * @param context
     *            formatting context being applied.
     * @param position
     *            index where the term is supposed to go into the intended composite array.
     * @param addBrackets
     *            whether the term should be bracketed when its precedence requires it.
     * @throws WmiNoWriteAccessException
     */
    public void addTerm(Dag term, WmiMathModel[] modelkids, WmiMathDocumentModel docModel, WmiMathContext context, int position, boolean addBrackets) throws WmiNoWriteAccessException, WmiNoReadAccessException {
        // A positive position is the operator slot and the term goes one slot later. Position 0
        // takes the first term with no operator.
        if (position > 0) {
            WmiMathModel child = WmiMathFactory.createMath(docModel, term, context);
            // createModel asks for brackets only when that side has more than one term.
            if (addBrackets) {
                if (WmiPrecedenceRules.areBracketsRequired(term, MapleNumbers.PROD_PRECEDENCE, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
                    child = WmiMathFactory.addBrackets(child, context);
                }
            }
            modelkids[position + 1] = child;
            // The operator is chosen after the term model exists because the choice depends on
            // whether that model is numeric.
            if (context.useProcRules()) {
                modelkids[position] = WmiMathFactory.createMathOperatorToken(docModel, PROC_MULTIPLICATION_OPERATOR, context);
            } else if (isNumeric(modelkids[position + 1])) {
                modelkids[position] = WmiMathFactory.createMathOperatorToken(docModel, EXPLICIT_MULTIPLICATION_OPERATOR, context);
            } else {
                modelkids[position] = WmiMathFactory.createMathOperatorToken(docModel, IMPLICIT_MULTIPLICATION_OPERATOR, context);
            }
        } else {
            WmiMathModel child = WmiMathFactory.createMath(docModel, term, context);
            if (addBrackets) {
                int precedence = DagBuilder.getPrecedence(term);
                if (WmiPrecedenceRules.areBracketsRequired(term, MapleNumbers.PROD_PRECEDENCE, WmiPrecedenceRules.PRECEDENCE_RULE_GREATER)) {
                    child = WmiMathFactory.addBrackets(child, context);
                }
            }
            modelkids[position] = child;

        }
    }

    /**
     * Checks whether the model is a numeric token that is not built as a complex number.
     * 
     * @param m
     * @return true if the model is numeric and not a complex number
     */
    private boolean isNumeric(WmiMathModel m) {
        if (m.getTag() != WmiModelTag.MATH_NUMERIC) {
            return false;
        }
        // A complex number counts as non-numeric, so it is joined with invisible times rather than
        // the explicit dot.
        WmiMathSemantics semantics = m.getSemantics();
        if (semantics == null) {
            // numeric without semantics counts as numeric
        } else if (semantics instanceof WmiNumericModel.WmiComplexBuilder) {
            return false;
        }
        return true;
    }

    /**
     * Generates a DAG from a given model. This is accomplished through the use of semantics.
     * 
     * @param model
     *            model to be converted into a DAG
     * @return null if the model does not have an odd number of non-empty children
     * @throws WmiNoReadAccessException
     */
    public Dag toDag(WmiMathModel model) throws WmiNoReadAccessException {
        Dag dag = null;

        WmiCompositeModel composite = (WmiCompositeModel) model;
        // Empty identifiers are not counted. The rest must alternate term, operator, which needs
        // an odd count: 5 children give 3 terms.
        int size = composite.getChildCount() - WmiModelUtil.getNumEmptyIdentifiers(composite);

        // An even count leaves dag null.
        if (size % 2 == 1) {
            // One base/power pair per term, so 3 terms give a length of 6.
            int dagLength = size + 1;
            Dag children[] = new Dag[dagLength];
            int n = 0;
            for (int i = 0; i < composite.getChildCount() && n < dagLength; i += 2) {
                WmiMathModel child = (WmiMathModel) composite.getChild(i);
                // Stepping back one and then forward two moves by a single child, which realigns
                // the scan past the empty identifier.
                if (WmiModelUtil.isEmptyIdentifierModel(child)) {
                    i--;
                    continue;
                }
                children[n] = (child != null) ? child.toDag() : null;
                // Every displayed term gets power ONE. Fractions convert through
                // WmiRationalProductSemantics instead.
                children[n + 1] = DagConstants.ONE;
                n += 2;
            }

            // replace any null child dags with question mark placeholders
            WmiSemanticDagUtil.fillNullDags(children);
            dag = Dag.createDag(MapleNumbers.PROD_CASE, children, null, false);
        }

        return dag;
    }
}
