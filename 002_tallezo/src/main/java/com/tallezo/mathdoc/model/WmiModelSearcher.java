package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.util.SearchAlgorithms;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the models of a model tree that meet a condition: match conditions on tag or class, a
 * depth first forward search of the descendants and an ancestor search.
 */
public class WmiModelSearcher {

    private WmiModelSearcher() {
    }

    /**
     * Matches models with the given tag.
     */
    public static SearchAlgorithms.MatchCondition matchModelTag(final WmiModelTag tag) {
        return new SearchAlgorithms.MatchCondition() {
            public boolean matchesCondition(Object node) {
                return node instanceof WmiModel && ((WmiModel) node).getTag() == tag;
            }
        };
    }

    /**
     * Matches models with any one of the given tags.
     */
    public static SearchAlgorithms.MatchCondition matchAnyModelTag(final WmiModelTag[] tags) {
        return new SearchAlgorithms.MatchCondition() {
            public boolean matchesCondition(Object node) {
                if (node instanceof WmiModel) {
                    WmiModelTag tag = ((WmiModel) node).getTag();
                    for (int i = 0; i < tags.length; i++) {
                        if (tags[i] == tag) {
                            return true;
                        }
                    }
                }
                return false;
            }
        };
    }

    /**
     * Matches models that are instances of the given class.
     */
    public static SearchAlgorithms.MatchCondition matchModelClass(final Class<?> modelClass) {
        return new SearchAlgorithms.MatchCondition() {
            public boolean matchesCondition(Object node) {
                return modelClass.isInstance(node);
            }
        };
    }

    /**
     * The descendants of the model (not the model itself) that match, in depth first forward
     * (document) order.
     */
    public static WmiModelSearch searchDepthFirstForward(WmiModel root, SearchAlgorithms.MatchCondition condition)
        throws WmiNoReadAccessException {
        return new WmiModelSearch(collectDescendants(root, condition));
    }

    /**
     * The descendants of the model (not the model itself) that match, in document order.
     */
    public static List<WmiModel> collectDescendants(WmiModel root, SearchAlgorithms.MatchCondition condition)
        throws WmiNoReadAccessException {
        List<WmiModel> found = new ArrayList<WmiModel>();
        collect(root, condition, found);
        return found;
    }

    private static void collect(WmiModel model, SearchAlgorithms.MatchCondition condition, List<WmiModel> found)
        throws WmiNoReadAccessException {
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel) model;
            int count = composite.getChildCount();
            for (int i = 0; i < count; i++) {
                WmiModel child = composite.getChild(i);
                if (child != null) {
                    if (condition.matchesCondition(child)) {
                        found.add(child);
                    }
                    collect(child, condition, found);
                }
            }
        }
    }

    /**
     * The nearest ancestor of the model that matches, or null.
     */
    public static WmiModel findFirstAncestor(WmiModel model, SearchAlgorithms.MatchCondition condition)
        throws WmiNoReadAccessException {
        WmiModel ancestor = (model != null) ? model.getParent() : null;
        while (ancestor != null && !condition.matchesCondition(ancestor)) {
            ancestor = ancestor.getParent();
        }
        return ancestor;
    }
}
