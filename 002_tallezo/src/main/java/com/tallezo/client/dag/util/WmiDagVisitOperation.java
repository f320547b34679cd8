package com.tallezo.client.dag.util;

/**
 * The work a visitor does on a node of one dag type.
 */
public interface WmiDagVisitOperation {

    public void performOperation(WmiDagWalkNode walkNode, WmiDagWalkerContext context);
}
