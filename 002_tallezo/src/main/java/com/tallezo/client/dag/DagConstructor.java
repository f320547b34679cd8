package com.tallezo.client.dag;

/**
 * Builds the Dag objects of one type when Dag.createDag is asked for a new dag of that type.
 * A factory that registers one returns it from getConstructor.
 */
public abstract class DagConstructor {

    public abstract Dag createDag(int type, Dag[] children, Object data, boolean attributed);
}
