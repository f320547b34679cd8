package com.tallezo.mathdoc.model.math;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;

import java.util.HashSet;

/**
 * Toolkit for finding and generating subexpression labels
 */
public abstract class WmiSubexpressionLabelUtil
{

    /**
     * Find all of the duplicate subexpressions in the specified dag.  This
     * method relies on the dag implementing hashCode and equals in a reasonable
     * manner.
     * 
     * @param dag The expression dag for which you wish to find duplicate
     *            subexpressions
     * @param context The context this dag is stored in.  The context is
     *            modified to contain the duplicates.
     */
    public static void locateDuplicates(Dag dag, WmiMathContext context)
    {
        // Fresh sets are created for each call, so earlier calls do not affect which dags count as
        // seen. The context still keeps whatever it held before.
        HashSet seenOnce = new HashSet();
        HashSet duplicateSet = new HashSet();

        locateDuplicates(dag, context, seenOnce, duplicateSet);
    }

    /**
     * Assists in locating all of the duplicate subexpressions in the specified
     * dag.  This method relies on the dag implementing hashCode and equals in 
     * a reasonable manner.
     * 
     * @param dag The expression dag for which you wish to find duplicate
     *            subexpressions
     * @param context The context this dag is stored in.  The context is
     *            modified to contain the duplicates.
     * @param seenOnce The HashSet that is being used to keep track of all of
     *            the dags seen at least once
     * @param duplicateSet The HashSet that is being used to keep track of all
     *            of the dags that are duplicated
     */
    private static void locateDuplicates(Dag dag, WmiMathContext context,
        HashSet seenOnce, HashSet duplicateSet)
    {
        // Only dags of these three types are tracked. All other nodes are still traversed but
        // never reported.
        if (dag.getType() == MapleNumbers.POWER_CASE ||
            dag.getType() == MapleNumbers.PROD_CASE ||
            dag.getType() == MapleNumbers.SUM_CASE) {
            // Each duplicate is reported once. A subexpression that occurs three times calls
            // addDuplicate only on its second occurrence.
            if (!duplicateSet.contains(dag)) {
                if (seenOnce.contains(dag)) {
                    /* New duplicate */
                    duplicateSet.add(dag);
                    context.addDuplicate(dag);
                } else {
                    /* Mark as seen once */
                    seenOnce.add(dag);
                }
            }
        }

        /* Check children */
        for (int i = 0; i < dag.getLength(); i++) {
            // Children of a repeated node are visited again. So a subexpression inside a repeated
            // one is also reported as a duplicate.
            locateDuplicates(dag.getChild(i), context, seenOnce, duplicateSet);
        }
    }
}
