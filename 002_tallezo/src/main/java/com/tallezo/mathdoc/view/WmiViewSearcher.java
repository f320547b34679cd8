package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.util.SearchAlgorithms;
import com.tallezo.util.WmiSearchException;
import com.tallezo.util.WmiSearchVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the view tree: for the first ancestor of a view, or for the
 * descendants of a view, that meet a match condition.
 */
public class WmiViewSearcher {

    private WmiViewSearcher() {
        // static utility class, not instantiated
    }

    /**
     * Children of composite views; other views have none.
     */
    private static final SearchAlgorithms.ChildOperation CHILDREN = new SearchAlgorithms.ChildOperation() {
        public boolean hasChildren(Object node) {
            return node instanceof WmiCompositeView && ((WmiCompositeView) node).getChildCount() > 0;
        }

        public Object getChild(Object parentNode, int index) {
            return ((WmiCompositeView) parentNode).getChild(index);
        }

        public int getChildCount(Object parentNode) {
            return parentNode instanceof WmiCompositeView ? ((WmiCompositeView) parentNode).getChildCount() : 0;
        }
    };

    /**
     * Finds the nearest ancestor of the view (not the view itself) that meets the condition.
     *
     * @return the ancestor, or null if none meets it
     */
    public static WmiCompositeView findFirstAncestor(WmiView view, SearchAlgorithms.MatchCondition condition) {
        WmiCompositeView parent = view != null ? view.getParentView() : null;
        while (parent != null && !condition.matchesCondition(parent)) {
            parent = parent.getParentView();
        }
        return parent;
    }

    /**
     * Lists, depth first and in child order, the view and its descendants that meet the condition.
     */
    public static List<WmiView> searchDepthFirstForward(WmiView root, SearchAlgorithms.MatchCondition condition) {
        return collect(root, condition, true);
    }

    /**
     * Lists, depth first and in child order, the descendants of the view (not the view itself)
     * that meet the condition.
     */
    public static List<WmiView> collectDescendants(WmiView root, SearchAlgorithms.MatchCondition condition) {
        return collect(root, condition, false);
    }

    private static List<WmiView> collect(final WmiView root, SearchAlgorithms.MatchCondition condition, final boolean includeRoot) {
        final List<WmiView> found = new ArrayList<WmiView>();
        try {
            SearchAlgorithms.depthFirstVisit(root, CHILDREN, condition, null, SearchAlgorithms.FORWARDS,
                new WmiSearchVisitor() {
                    public int visitMatch(Object match) {
                        if (includeRoot || match != root) {
                            found.add((WmiView) match);
                        }
                        return 0;
                    }
                });
        } catch (WmiSearchException e) {
            WmiErrorLog.log(e);
        }
        return found;
    }

    /**
     * Matches views that are instances of the class.
     */
    public static SearchAlgorithms.MatchCondition matchViewClass(final Class<?> viewClass) {
        return new SearchAlgorithms.MatchCondition() {
            public boolean matchesCondition(Object node) {
                return viewClass.isInstance(node);
            }
        };
    }

    /**
     * Matches views whose model has the tag.
     */
    public static SearchAlgorithms.MatchCondition matchModelTag(final WmiModelTag tag) {
        return new SearchAlgorithms.MatchCondition() {
            public boolean matchesCondition(Object node) {
                WmiModel model = node instanceof WmiView ? ((WmiView) node).getModel() : null;
                return model != null && model.getTag() == tag;
            }
        };
    }

    /**
     * Matches the given view only.
     */
    public static SearchAlgorithms.MatchCondition matchExactView(final WmiView view) {
        return new SearchAlgorithms.MatchCondition() {
            public boolean matchesCondition(Object node) {
                return node == view;
            }
        };
    }
}
