/*
 * Provides builders for relational models: each of the four nested builders pairs the operator
 * text it shows (getOperator) with the DAG type it produces (getDagType). The not-equal and
 * less-or-equal builders show the plain-text spelling when the context uses proc rules, and the
 * entity form otherwise.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;

/**
 * <p>
 * The <code>WmiRelationalBuilder</code> class is a base for builders of relational models, which are binary operator
 * models separated by a relational operator.
 * </p>
 */
abstract public class WmiRelationalBuilder extends WmiBinaryOperatorBuilder {

    public static final String EQUALS_OPERATOR = "=";
    public static final String NOT_EQUALS_OPERATOR = "&ne;";
    public static final String NOT_EQUALS_IN_PROC = "<>";
    public static final String LESS_THAN_OPERATOR = "<";
    public static final String LESS_THAN_OR_EQUAL_TO_OPERATOR = "&le;";
    public static final String LESS_THAN_OR_EQUAL_IN_PROC = "<=";

    /**
     * Builds equation DAGs.
     */
    public static class WmiEquationBuilder extends WmiRelationalBuilder {

        protected String getOperator(WmiMathContext context) {
            return "=";
        }

        public int getDagType() {
            return MapleNumbers.EQUATION_CASE;
        }
    }

    public static class WmiInequalityBuilder extends WmiRelationalBuilder {

        protected String getOperator(WmiMathContext context) {
            // For example, a ≠ b is shown as "a <> b" under proc rules and with the entity form
            // everywhere else.
            return (context.useProcRules()) ? NOT_EQUALS_IN_PROC : NOT_EQUALS_OPERATOR;
        }

        public int getDagType() {
            return MapleNumbers.INEQUAT_CASE;
        }
    }

    public static class WmiLessThanBuilder extends WmiRelationalBuilder {

        protected String getOperator(WmiMathContext context) {
            return LESS_THAN_OPERATOR;
        }

        public int getDagType() {
            return MapleNumbers.LESSTHAN_CASE;
        }
    }

    /**
     * Extends the less-than builder but overrides both the operator and the DAG type, so it keeps
     * neither of the parent's values.
     */
    public static class WmiLessThanEqualsBuilder extends WmiLessThanBuilder {

        protected String getOperator(WmiMathContext context) {
            return (context.useProcRules()) ? LESS_THAN_OR_EQUAL_IN_PROC : LESS_THAN_OR_EQUAL_TO_OPERATOR;
        }

        public int getDagType() {
            return MapleNumbers.LESSEQ_CASE;
        }
    }

    /**
     * Fallback operator; all four nested builders override it, so it applies only to other
     * subclasses.
     */
    protected String getOperator(WmiMathContext context) {
        return "=";
    }

    /**
     * 1 for relationals in Maple.
     * 
     * @return precedence rule to specify precedence of relationals, always just 1
     */
    protected int getPrecedenceRule() {
        return 1;
    }
}
