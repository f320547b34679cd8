package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.WmiLPrintOptions;


/**
 * Decides bracketing by comparing integer precedences from DagBuilder.getPrecedence. Each lookup
 * builds fresh default WmiLPrintOptions, so no caller print options affect the result.
 */
public class WmiPrecedenceRules
{
    /**
     * Static boolean determines whether <code>term</code> requires brackets when it appears as
     * the operand of operator with dag <code>operationParent</code>.
     * <p>
     * This method delegates to <code>areBracketsRequired(Dag term, Dag operationParent, int ruleEnforcer)</code>
     * using <code>PRECEDENCE_RULE_GREATER</code>.
     *
     * @param term dag for term that is possibly an operand of operational dag.
     * @param operationParent dag for operation.
     * @return <code>boolean</code> indicating if brackets are required.
     */
    public static boolean areBracketsRequired(Dag term, Dag operationParent)
    {
        return areBracketsRequired(term, operationParent, PRECEDENCE_RULE_GREATER);
    }

    /**
     *
     * static boolean determines whether <code>term</code> requires brackets when it appears as
     * the operand of operator with dag <code>operationParent</code>. The
     * determination is governed by <code>ruleEnforcer</code> which determines which precedence
     * comparison is applied.
     * <p>
     * This method delegates to <code>areBracketsRequired(Dag term, int operationPrecedence, int ruleEnforcer)</code>.
     *
     * @param term dag for term that is possibly an operand of operational dag.
     * @param operationParent dag for operation.
     * @param ruleEnforcer <code>int</code> indicating that rule to obey.
     * @return <code>boolean</code> indicating if brackets are required.
     */
     public static boolean areBracketsRequired(Dag term, Dag operationParent, int ruleEnforcer)
     {
         WmiLPrintOptions options = new WmiLPrintOptions();
         int operationPrecedence = DagBuilder.getPrecedence(operationParent, options);
         return areBracketsRequired(term, operationPrecedence, ruleEnforcer);
     }


     /**
      * Only the term's precedence is looked up here. The operation's precedence is passed in, so
      * one value can be reused for several operands.
      */
     public static boolean areBracketsRequired(Dag term, int operationPrecedence, int ruleEnforcer)
     {
         WmiLPrintOptions options = new WmiLPrintOptions();
         int termPrecedence = DagBuilder.getPrecedence(term, options);
         return areBracketsRequired(termPrecedence, operationPrecedence, ruleEnforcer);
     }

     /**
      * With term and operation both at precedence 5, PRECEDENCE_RULE_GREATER gives false and
      * PRECEDENCE_RULE_GREATER_EQUAL gives true. The two rules differ only on ties.
      */
     public static boolean areBracketsRequired(int termPrecedence, int operationPrecedence, int ruleEnforcer)
     {
         boolean bracketsNeeded = false;
         switch( ruleEnforcer )
         {
         case PRECEDENCE_RULE_GREATER:
            bracketsNeeded = (termPrecedence > operationPrecedence);
            break;
         case PRECEDENCE_RULE_GREATER_EQUAL:
         // Any unrecognized ruleEnforcer value falls through to the inclusive comparison, so ties
         // are bracketed.
         default:
            bracketsNeeded = (termPrecedence >= operationPrecedence);
            break;
         }

         return bracketsNeeded;
     }

     /**
      * These values are the switch cases above; any other value acts like
      * PRECEDENCE_RULE_GREATER_EQUAL.
      */
     public final static int PRECEDENCE_RULE_GREATER = 0;
     public final static int PRECEDENCE_RULE_GREATER_EQUAL = 1;
}
