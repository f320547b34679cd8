package com.tallezo.client.dag.util;

/**
 * A visitor that a WmiDagWalker hands each WmiDagWalkNode of its walk.
 */
public interface WmiDagVisitor {

    /**
     * Pushes the children of the node that should be walked into the context.
     */
    public void enqueue(WmiDagWalkNode parentNode, WmiDagWalkerContext context);

    /**
     * Performs this visitor's work on the node.
     */
    public void visit(WmiDagWalkNode walkNode, WmiDagWalkerContext context);

    /**
     * The result object a walk starts with, or null to keep the context's current result.
     */
    public Object createStartingResultObject();
}
