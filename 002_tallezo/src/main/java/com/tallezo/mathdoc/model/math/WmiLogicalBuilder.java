package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;

/**
 * This class is used to create MathML for binary operators that also correspond to
 * logical operators in maple (such as and, or, and xor).
 */
public abstract class WmiLogicalBuilder extends WmiBinaryOperatorBuilder
{

    public static final String  AND_OPERATOR = "and";
    public static final String OR_OPERATOR = "or";
    public static final String XOR_OPERATOR = "xor";
    /**
     * Outside procedure rules, implies is shown as an arrow entity rather than as the keyword
     * below.
     */
    public static final String IMPLIES_OPERATOR = "&DoubleRightArrow;";
    public static final String IMPLIES_IN_PROC = "implies";

    
    public static class WmiAndBuilder extends WmiLogicalBuilder{

        protected String getOperator(WmiMathContext context) {
            return AND_OPERATOR;
        }
        
        /**
         * Retrieves the ID used in the associated DAG.
         * 
         * @return The DAG ID.  See DagBuilder.java for a list of the IDs
         * used by the common DAG derivatives.
         */
        public int getDagType()
        {
            return MapleNumbers.AND_CASE;
        } 
        
        protected boolean addMSpacePadding(WmiMathContext context)
        {
            // and, or and xor are always padded with mspace. Implies is padded only inside a
            // procedure.
            return true;
        }

    }
    
    public static class WmiOrBuilder extends WmiLogicalBuilder {

        protected String getOperator(WmiMathContext context) {
            return OR_OPERATOR;
        }
        
        /**
         * Retrieves the ID used in the associated DAG.
         * 
         * @return The DAG ID.  See DagBuilder.java for a list of the IDs
         * used by the common DAG derivatives.
         */
        public int getDagType()
        {
            return MapleNumbers.OR_CASE;
        }  
        
        protected boolean addMSpacePadding(WmiMathContext context)
        {
            return true;
        }

    }
    
    public static class WmiXorBuilder extends WmiLogicalBuilder {

        protected String getOperator(WmiMathContext context) {
            return XOR_OPERATOR;
        }
        
        /**
         * Retrieves the ID used in the associated DAG.
         * 
         * @return The DAG ID.  See DagBuilder.java for a list of the IDs
         * used by the common DAG derivatives.
         */
        public int getDagType()
        {
            return MapleNumbers.XOR_CASE;
        }  
        
        protected boolean addMSpacePadding(WmiMathContext context)
        {
            return true;
        }

    }
    
    public static class WmiImpliesBuilder extends WmiLogicalBuilder {

        protected String getOperator(WmiMathContext context) {
            // Procedure rules need the keyword form. Elsewhere the arrow entity is used.
            return (context.useProcRules() ? IMPLIES_IN_PROC : IMPLIES_OPERATOR);
        }
        
        protected int getPrecedenceRule()
        {
            // Implies is the only logical builder here that overrides the inherited precedence
            // rule.
            return WmiPrecedenceRules.PRECEDENCE_RULE_GREATER_EQUAL;
        }
        
        /**
         * Retrieves the ID used in the associated DAG.
         * 
         * @return The DAG ID.  See DagBuilder.java for a list of the IDs
         * used by the common DAG derivatives.
         */
        public int getDagType()
        {
            return MapleNumbers.IMPLIES_CASE;
        }  
        
        protected boolean addMSpacePadding(WmiMathContext context)
        {
            // Padding depends on isInProc, while the operator choice depends on useProcRules. The
            // two checks are independent, so the arrow can be padded and the keyword unpadded.
            return context.isInProc();
        }

    }
}
