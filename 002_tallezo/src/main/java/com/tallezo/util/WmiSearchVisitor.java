package com.tallezo.util;

/**
 * The action that SearchAlgorithms.depthFirstVisit performs on each node
 * that satisfies the search condition.
 */
public interface WmiSearchVisitor {

    /**
     * Visits a node that satisfies the search condition.
     *
     * @param match the matching node.
     * @return 0 to continue the search, 2 to stop the whole search, any other
     *         value to skip the children of the node.
     */
    public int visitMatch(Object match);
}
