package com.tallezo.util;

/**
 * This class provides algorithms for searching through a graph or tree for a particular node.
 * 
 */
public class SearchAlgorithms {

    public final static int FORWARDS = 1;

    public final static int BACKWARDS = -1;

    private SearchAlgorithms(){
        // static utility class, not instantiated
    }

    /**
     * Implements a recursive depth first search algorithm on a search tree. The search algorithm has a filter (e.g. match condition) provided at invocation, which should return when the condition has
     * been met. Note: the search condition filter may puts as many filters on the search as it wishes (e.g. only nodes of a particular class are to be matched) Note: no result caching or use of the
     * visit flag inside nodes is used in this algorithm.
     */
    public static Object depthFirstSearch(Object root, ChildOperation ops, MatchCondition condition, int dir)
            throws WmiSearchException {
        // base case is to check if the root itself matches the condition

        if ((root != null) && condition.matchesCondition(root)) {
            return root;
        }
        // A null root is passed to hasChildren, so ops must accept null. The direction is checked
        // only after this, so a matching root or a leaf returns before a bad dir is rejected.
        if (!ops.hasChildren(root)) {
            return null;
        }

        // search the children of this node in the requested direction
        if ((dir != SearchAlgorithms.FORWARDS) && (dir != SearchAlgorithms.BACKWARDS)) {
            throw new IllegalArgumentException("invalid direction"); //$NON-NLS-1$
        }

        // The count is read once, so the condition must not add or remove children of root during
        // the loop. No visited marks are kept: a cycle recurses without end, and depth equals tree
        // depth.
        int numkids = ops.getChildCount(root);
        for (int i = 0; i < numkids; i++) {
            // BACKWARDS with three children visits indexes 2, 1, 0. In both directions a node is
            // tested before its children.
            int searchIndex = (dir == SearchAlgorithms.FORWARDS) ? i : (numkids - i - 1);
            Object child = ops.getChild(root, searchIndex);

            // call the generic depth first search on the children of these nodes
            // looking for the correct one
            Object childSearchResult = depthFirstSearch(child, ops, condition, dir);
            // The first match in this pre-order walk wins, and later siblings are not searched.
            if (childSearchResult != null) {
                return childSearchResult;
            }
        }

        // no node in the search space matched the condition
        return null;

    }

    /**
     * Implements a recursive depth first visitor that runs through a graph. The visitor stops arriving at children if it has passed a stop condition. Operations performed in the onMatch event can stop
     * future evaluation as well.
     * 
     * @param root The root node to begin the search.
     * @param ops The operation used to access children of a node
     * @param searchCondition The condition to identify nodes when searching.
     * @param stopCondition The condition that stops the search below a node when the visitor encounters it. Default=null (search entire graph). The children of a node matching the stop condition
     *            are not searched.
     * @param dir the order in which the search is to happen (i.e. for an array of objects, the forward order would be [0...n-1] and the backwards order would be [n-1...0] ).
     * @param visitor the visitor to call when an node that satisfies the search condition is encountered. The visitor can abort the search.
     * @return true if the search ran to completion and false if the search stopped before terminating.
     */
    public static boolean depthFirstVisit(Object root, ChildOperation ops, MatchCondition searchCondition,
            MatchCondition stopCondition, int dir, WmiSearchVisitor visitor) throws WmiSearchException {
        boolean continueFlag = true; // Keep track of whether the search finished or was aborted.

        if (visitor == null) {
            throw new IllegalArgumentException("Visitor not defined.");
        }
        if ((dir != SearchAlgorithms.FORWARDS) && (dir != SearchAlgorithms.BACKWARDS)) {
            throw new IllegalArgumentException("invalid direction"); //$NON-NLS-1$
        }
        // 0 continues the search, 2 stops it, any other result skips the children
        int result = 0;

        // A null searchCondition matches every non-null node. result stays 0 for nodes not
        // visited, so their children are still searched.
        if ((root != null) && ((searchCondition == null) || searchCondition.matchesCondition(root))) {
            result = visitor.visitMatch(root);
            if (result == 2) {
                return false;
            }
        }
        // The stop test runs after the visit, so a node matching both conditions is still visited.
        // Returning true lets its siblings continue.
        if ((root != null) && (stopCondition != null) && stopCondition.matchesCondition(root)) {
            // If the stopCondition matches, the children of this node are not visited
            // and the search recursion stops at this node
            return true;
        }

        // Only this node's own result counts. Any value other than 0 and 2 skips this subtree but
        // not its siblings.
        if (ops.hasChildren(root) && (result == 0)) {
            int numkids = ops.getChildCount(root);
            for (int i = (dir == FORWARDS ? 0 : numkids - 1), end = ((dir == FORWARDS) ? numkids - 1 : 0); continueFlag &&
                    (dir == FORWARDS ? i <= end : i >= end); i += dir) {
                Object child = ops.getChild(root, i);
                continueFlag = depthFirstVisit(child, ops, searchCondition, stopCondition, dir, visitor);
                // Re-reading the count lets the visitor remove children. For example, going
                // forwards over five children, removing the last one while visiting child 1 moves
                // end from 4 to 3.
                numkids = ops.getChildCount(root); // Can drop out of scope if things have been removed.
                end = ((dir == FORWARDS) ? numkids - 1 : 0);
            }
        }
        // A 2 from any descendant makes every ancestor return false, ending the whole traversal.
        return continueFlag;
    }

    /**
     * Looks for an ancestor of an arbitrary node in the node hierarchy which satisfies the given search condition.
     * 
     * @param node The start point in the hierarchy
     * @param ops The set of operations the parent node.
     * @param condition The search condition.
     */
    public static Object parentSearch(Object node, ParentOperation ops, MatchCondition condition)
            throws WmiSearchException {
        Object traverser = node;
        // Returns node itself if it matches, or null once getParent returns null without a match.
        // getParent must eventually return null, or the loop does not end.
        while ((traverser != null) && !condition.matchesCondition(traverser)) {
            traverser = ops.getParent(traverser);
        }
        return traverser;
    }

    /**
     * The ParentOperation interface should be implemented by objects that want to support the parentSearch method of SearchAlgorithms. The object has a single function which returns the parent of the
     * object.
     */
    public static interface ParentOperation {

        /**
         * Gets the parent of a given node, the node should be assumed to be part of the hierarchy implied by the parent/child relationships, though no constraints are made on the structure of the
         * hierarchy.
         */
        Object getParent(Object node) throws WmiSearchException;

    }

    /**
     * The ChildOperation interface should be implemented by objects that want to support the SearchAlgorithm. The object has three functions, one for each of the operations that need to be performed on
     * the nodes in order to be able either to search or to perform the search/traversal and action defined by WmiSearchVisitor.
     */
    public static interface ChildOperation {

        /**
         * Returns true if the provided node has any children
         */
        boolean hasChildren(Object node);

        /**
         * Gets the child node at the specified index of a node.
         * 
         * @param parentNode The parent
         * @param index The index of the child being accessed.
         */
        Object getChild(Object parentNode, int index) throws WmiSearchException;

        /**
         * Provides the number of children that a parent node has.
         * 
         * @param parentNode The parent
         * @return The number of children
         */
        int getChildCount(Object parentNode) throws WmiSearchException;

    }

    public static interface MatchCondition {

        /**
         * Implements a test of whether a give node meets a specific condition. The condition implemented in this test can either check some aspect of the node, or could maintain some state, perform
         * actions, and always return false.
         */
        boolean matchesCondition(Object node);

    }

}
