/*
 * Builds shared constant dags once, when the class loads, and hands out the same instances to
 * every caller. Leaves pass data with null children and attributed true, so unless DagBuilder has
 * a constructor registered for the type, createDag makes attributed leaf dags. The composite
 * constants hold these leaves by reference, so a change made through setData, setType or setChild
 * on any shared instance shows up in every dag that contains it.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

/**
 * This class holds reusable static instances that can be shared among any number of users.
 */
public class DagConstants {
    public static final Dag ONE = Dag.createDag(MapleNumbers.INTPOS_CASE, null, "1", true);

    /**
     * The sign is carried by the negative-integer type, not by the data, which stays "1".
     */
    public static final Dag MINUS_ONE = Dag.createDag(MapleNumbers.INTNEG_CASE, null, "1", true);

    public static final Dag TWO = Dag.createDag(MapleNumbers.INTPOS_CASE, null, "2", true);

    public static final Dag ZERO = Dag.createDag(MapleNumbers.INTPOS_CASE, null, "0", true);

    /**
     * A zero-length array with null data takes the branch path in createDag, giving an empty
     * sequence rather than a hybrid dag.
     */
    public static final Dag EMPTY = Dag.createDag(MapleNumbers.EXPSEQ_CASE, new Dag[0], null, true);

    public static final Dag NAME_INFINITY = Dag.createDag(MapleNumbers.NAME_CASE, null, "infinity", true);

    public static final Dag NAME_FLOAT = Dag.createDag(MapleNumbers.NAME_CASE, null, "Float", true);

    public static final Dag NAME_UNDEFINED = Dag.createDag(MapleNumbers.NAME_CASE, null, "undefined", true);

    /**
     * Static fields initialize in textual order, so these name leaves must stay above the
     * composite constants that use them, or those would get null children.
     */
    public static final Dag NAME_TRUE = Dag.createDag(MapleNumbers.NAME_CASE, null, "true", true);

    // reusable instance of "Float(infinity)"
    public static Dag INFINITY = Dag.createDag(MapleNumbers.FUNCTION_CASE, new Dag[]{NAME_FLOAT, Dag.createDag(
            MapleNumbers.EXPSEQ_CASE, new Dag[]{NAME_INFINITY}, null, false)}, null, false);

    // reusable instance of "-Float(infinity)"
    public static Dag MINUS_INFINITY = Dag.createDag(MapleNumbers.SUM_CASE, new Dag[]{INFINITY, MINUS_ONE}, null,
            false);

    // reusable instance of "Float(undefined)"
    public static Dag UNDEFINED = Dag.createDag(MapleNumbers.FUNCTION_CASE, new Dag[]{NAME_FLOAT,
                                                              Dag.createDag(MapleNumbers.EXPSEQ_CASE,
                                                                      new Dag[]{NAME_UNDEFINED},
                                                                      null, false)}, null,
            false);

    // reusable instance of "1/2"
    public static Dag ONE_HALF = Dag.createDag(MapleNumbers.RATIONAL_CASE, new Dag[]{ONE, TWO}, null, false);
}
