/*
 * Keeps static registries that map rtable ids to the Dag function nodes that reference them,
 * together with aliases for ids that have been renumbered and pending translations for ids that
 * are not registered yet. addRTableTranslation renames a registered id at once by rewriting its
 * node's first argument, or parks the old-to-new pair until addRTableID later sees the old id.
 * getRTables walks a Dag tree, recognises RTABLE(id, ...) calls, replaces stale ids with their
 * aliases and collects the ids. releaseRTables walks a tree and drops the registry and alias
 * entries for every id it finds. All state is static, so every caller shares it.
 */
package com.tallezo.mathdoc.model.math.specialfunction;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.math.WmiMathWrapperModel;

import java.util.ArrayList;
import java.util.HashMap;

public class WmiRTableIDManager {
    /**
     * Registered id (Long) to the RTABLE function Dag whose first argument carries that id.
     */
    private static HashMap rtableMap = new HashMap();
    /**
     * Pending renames (old Long to new Long) recorded for ids that were not registered when the
     * translation arrived; consumed by addRTableID.
     */
    private static HashMap idTranslationMap = new HashMap();
    /**
     * Old id to new id, kept after a rename so that Dags still holding the old id can be corrected
     * by getCorrectedRTableID.
     */
    private static HashMap idAliasMap = new HashMap();

    private static boolean containsRTableID(long value) {
        return rtableMap.containsKey(new Long(value));
    }

    /**
     * Returns -1 unless the node is a FUNCTION whose name child has data "RTABLE" and whose
     * argument sequence starts with a positive integer, so RTABLE(42, ...) yields 42 and any other
     * node yields -1.
     */
    private static long identifyRTableFunction(Dag dag)
    {
        long rtableID = -1;
        if (dag.getType() == MapleNumbers.FUNCTION_CASE) {
            int length = dag.getLength();
            boolean isRtable = false;
            if(length > 0)
            {
                String value = dag.getChild(0).getData();
                if(value != null && value.equals("RTABLE"))
                {
                    isRtable = true;
                }
            }
            if (isRtable)
            {
                Dag paramSeq = dag.getChild(1);
                if (paramSeq.getLength() > 0)
                {
                    Dag child = paramSeq.getChild(0);
                    if(child.getType() == MapleNumbers.INTPOS_CASE)
                    {
                        String id = child.getData();
                        try
                        {
                            // A digit string too large for a long throws here and leaves the -1
                            // sentinel in place.
                            rtableID = Long.parseLong(id);
                        }
                        catch(NumberFormatException e) {}
                    }
                }
            }
        }
        return rtableID;
    }

    /**
     * Clears both the registration and any alias keyed by the id; pending translations in
     * idTranslationMap are left as they are.
     */
    private static void release(long value) {
        Long iValue = new Long(value);
        rtableMap.remove(iValue);
        idAliasMap.remove(iValue);
    }

    /**
     * Mutates the Dag in place by replacing the first element of its argument sequence, so every
     * holder of this node sees the new id.
     */
    private static void updateRTableID(Dag function, long value)
    {
        Dag expseq = function.getChild(1);
        expseq.setChild(0, Dag.createDag(MapleNumbers.INTPOS_CASE, null, Long.toString(value), false));
    }

    /**
     * Searches through the Dag and adds all rtables encountered to
     * the specified arraylist.
     * @param dag
     * @param rtableIds ArrayList to store all rtable ids found
     */
    protected static void getRTables(Dag dag, ArrayList rtableIds) {
        // Only branch Dags have children to scan; anything else ends this branch of the recursion.
        if (DagUtil.isBranchDag(dag))
        {
            int length = dag.getLength();
            for (int i = 0; i < length; i++)
            {
                Dag child = dag.getChild(i);
                long id = identifyRTableFunction(child);
                // The id > 0 test filters out the -1 sentinel from identifyRTableFunction.
                if (id > 0)
                {
                    // Example: with alias 5 to 9 and 5 no longer registered, the node is rewritten
                    // to RTABLE(9, ...) and 9 is collected instead of 5.
                    long correctedID = getCorrectedRTableID(id);
                    if (id != correctedID)
                    {
                        updateRTableID(child, correctedID);
                        id = correctedID;
                    }
                    rtableIds.add(new Long(id));
                }
                // Recursion also enters RTABLE nodes themselves, so rtables nested inside another
                // rtable's arguments are found too.
                getRTables(child, rtableIds);
            }
        }
    }

    /**
     * Adds a new maple rtable id and a reference to the dag registered with the id.
     * @param value
     * @param function
     */
    public static void addRTableID(long value, Dag function)
    {
        // Example: after addRTableTranslation(3, 7) while 3 was unregistered, addRTableID(3, f)
        // rewrites f to RTABLE(7, ...), records alias 3 to 7, drops the pending entry and
        // registers f under 7.
        Long iValue = new Long(value);
        if (idTranslationMap.containsKey(iValue))
        {
            Long newValue = (Long) idTranslationMap.get(iValue);
            idAliasMap.put(iValue, newValue);
            iValue = newValue;
            if (iValue != null)
            {
                updateRTableID(function, iValue);
                rtableMap.put(iValue, function);
            }
            idTranslationMap.remove(new Long(value));
        }
        // Without a pending translation this registers the node under its own id; with one, it
        // repeats the put under the translated id.
        rtableMap.put(iValue, function);
    }

    /**
     * Example: with 4 registered to f, addRTableTranslation(4, 8) rewrites f to RTABLE(8, ...),
     * moves the entry from 4 to 8 and records alias 4 to 8; with 4 unregistered it only records
     * the pending pair.
     */
    public static void addRTableTranslation(long oldValue, long newValue)
    {
        if (containsRTableID(oldValue))
        {
            Long iOldValue = new Long(oldValue);
            Long iNewValue = new Long(newValue);
            Dag dag = (Dag) rtableMap.get(iOldValue);
            if (dag != null)
            {
                updateRTableID(dag, newValue);
                rtableMap.remove(iOldValue);
                idAliasMap.put(iOldValue, iNewValue);
                rtableMap.put(iNewValue, dag);
            }
        }
        else
        {
            idTranslationMap.put(new Long(oldValue), new Long(newValue));
        }
    }

    /**
     * The alias is used only when the id is not itself registered, and it is followed one step:
     * with aliases 1 to 2 and 2 to 3, asking for 1 returns 2.
     */
    public static long getCorrectedRTableID(long value)
    {
        long correctedValue = value;
        Long iValue = new Long(value);
        if (!rtableMap.containsKey(iValue) && idAliasMap.containsKey(iValue))
        {
            correctedValue = ((Long) idAliasMap.get(iValue)).longValue();
        }
        return correctedValue;
    }

    /**
     * The method will search the dag of the given maths model and add
     * all the rtable ids found to the arraylist. If the arraylist or the
     * model is null, nothing is done.
     * @param math
     * @param rtableIds ArrayList to store all rtable ids found
     * @throws WmiNoReadAccessException
     */
    public static void getRTables(WmiMathWrapperModel math, ArrayList rtableIds) throws WmiNoReadAccessException
    {
        // A null list or model, or a model with no Dag, leaves the list unchanged.
        if (rtableIds != null && math != null) {
            Dag dag = math.getDag();
            if (dag != null)
            {
                getRTables(dag, rtableIds);
            }
        }
    }

    /**
     * Unlike the Dag walk in getRTables, null children are skipped here before being inspected.
     */
    public static void releaseRTables(Dag dag)
    {
        if (DagUtil.isBranchDag(dag))
        {
            int length = dag.getLength();
            for (int i = 0; i < length; i++)
            {
                Dag child = dag.getChild(i);
                if(child != null)
                {
                    long id = identifyRTableFunction(child);
                    if (id > 0)
                    {
                        release(id);
                    }
                    releaseRTables(child);
                }
            }
        }
    }
}
