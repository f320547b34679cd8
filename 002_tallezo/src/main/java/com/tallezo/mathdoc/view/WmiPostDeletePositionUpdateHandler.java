package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelPosition;

import java.util.LinkedList;

/**
 * After a deletion, moves the position to a nearby live, visible model before the default update
 * runs.
 */
public class WmiPostDeletePositionUpdateHandler extends WmiDefaultPositionUpdateHandler {

    /**
     * Only the sign matters: any bias above zero searches forward, and anything else searches in
     * reverse.
     */
    public static final int FORWARD_BIAS = 1;
    public static final int REVERSE_BIAS = -1;

    public static final int DEFAULT_BIAS = -1;

    private LinkedList forwardSearchPath;
    private LinkedList reverseSearchPath;

    private int bias = DEFAULT_BIAS;

    public WmiPostDeletePositionUpdateHandler(WmiMathDocumentView docView, WmiModelPosition position) throws WmiNoReadAccessException {
        this(docView, position, DEFAULT_BIAS);
    }

    public WmiPostDeletePositionUpdateHandler(WmiMathDocumentView docView, WmiModelPosition position, int bias) throws WmiNoReadAccessException {
        super(docView, position);
        WmiModel model = position.getModel();

        // Both paths are captured at construction, so the search uses siblings as they were then.
        // Whether a model is still live is checked later, at update time.
        this.forwardSearchPath = createSearchPath(model, FORWARD_BIAS);
        this.reverseSearchPath = createSearchPath(model, REVERSE_BIAS);

        this.bias = bias;
    }

    /**
     * Element 0 is the model itself with no children. Each later node is an ancestor holding the
     * siblings after (forward) or before (reverse) the previous level, nearest first. The document
     * root comes last. If indexOf returns -1, forward takes all children and reverse takes none.
     */
    private LinkedList createSearchPath(WmiModel model, int bias) throws WmiNoReadAccessException {
        LinkedList searchPath = new LinkedList();
        searchPath.add(new SearchNode(model));

        while (model != null) {
            WmiCompositeModel parent = model.getParent();

            if (parent != null) {
                SearchNode node = new SearchNode(parent);
                searchPath.add(node);
                int index = parent.indexOf(model);

                if (bias > 0) {
                    int size = parent.getChildCount();

                    for (int i = index + 1; i < size; i++) {
                        node.addChild(parent.getChild(i));
                    }
                } else {
                    for (int i = index - 1; i >= 0; i--) {
                        node.addChild(parent.getChild(i));
                    }
                }
            }

            model = parent;
            parent = model != null ? model.getParent() : null;
        }

        return searchPath;
    }

    @Override
    public void updatePosition() throws WmiNoReadAccessException {
        adjustPosition();
        super.updatePosition();
    }

    /**
     * Adjust the current position to be a valid position.
     * This method searches through the bias path for the first
     * live and visible node. If the position's own model is live
     * and visible, the offset is kept within that model. If nothing
     * is found, the opposite direction is tried, and failing that
     * the position is moved to the beginning of the document.
     */
    private void adjustPosition() throws WmiNoReadAccessException {
        adjustPosition(true);
    }

    private void adjustPosition(boolean firstAttempt) throws WmiNoReadAccessException {
        WmiModelPosition pos = getPosition();
        int offset = pos.getOffset();
        LinkedList searchPath = bias > 0 ? forwardSearchPath : reverseSearchPath;
        int size = searchPath.size();
        boolean done = false;

        for (int i = 0; i < size && !done; i++) {
            SearchNode node = (SearchNode)searchPath.get(i);
            WmiModel parent = node.parent;

            if (isLiveModel(parent) && parent.isVisible()) {
                LinkedList children = node.children;

                if (children == null) {
                    // Ancestors with no siblings in this direction also have null children. They
                    // are skipped, because only node 0 keeps the position's own model and offset.
                    if (i == 0) {
                        pos = new WmiModelPosition(parent, offset);
                        done = true;
                        break;
                    }
                } else {
                    int childCount = children.size();

                    for (int j = 0; j < childCount; j++) {
                        WmiModel candidate = (WmiModel)children.get(j);

                        if (isLiveModel(candidate) && candidate.isVisible()) {
                            candidate = getTraversableModel(candidate);

                            if (candidate != null) {
                                // Forward lands at offset 0 of the candidate; reverse uses -1.
                                pos = new WmiModelPosition(candidate, bias > 0 ? 0 : -1);
                                done = true;
                                break;
                            }
                        }
                    }
                }
            }
        }

        if (done) {
            setPosition(pos);
        } else {
            if (firstAttempt) {
                // try the other way
                bias = bias > 0 ? REVERSE_BIAS : FORWARD_BIAS;
                adjustPosition(false);
            } else {
                // Neither direction found a live, visible model, so the position moves to the
                // document start.
                setPosition(new WmiModelPosition(docView.getModel(), 0));
            }
        }
    }

    /**
     * Descends to the first (forward) or last (reverse) visible child until a traversable view is
     * found. It stops at an empty composite or a non-composite and returns that model even without
     * a traversable view. If no child is visible, the last child examined becomes the candidate.
     */
    private WmiModel getTraversableModel(WmiModel candidate) throws WmiNoReadAccessException {
        WmiView view = WmiViewUtil.modelToView(docView, candidate, 0);

        while (!(view instanceof WmiTraversableView) && candidate instanceof WmiCompositeModel) {
            WmiCompositeModel comp = (WmiCompositeModel)candidate;
            int size = comp.getChildCount();

            if (size == 0) {
                break;
            }

            if (bias > 0) {
                for (int i = 0; i < size; i++) {
                    candidate = comp.getChild(i);
                    if (candidate != null && candidate.isVisible()) {
                        view = WmiViewUtil.modelToView(docView, candidate, 0);
                        break;
                    }
                }
            } else {
                for (int i = size - 1; i >= 0; i--) {
                    candidate = comp.getChild(i);
                    if (candidate != null && candidate.isVisible()) {
                        view = WmiViewUtil.modelToView(docView, candidate, 0);
                        break;
                    }
                }
            }
        }

        return candidate;
    }

    /**
     * Determines if a specified model is linked into the model tree and
     * therefore live. A model is live if it's ancestors lead to the
     * <code>MathDocument</code> object.
     * @param model the model to test life on.
     * @return <code>true</code> if the specified model is live or in other
     *         words, if it is connected to the document model; <code>false</code>
     *         otherwise.
     */
    private boolean isLiveModel(WmiModel model) throws WmiNoReadAccessException {
        // A null model yields true. Every step up must find the model in its parent's children, so
        // a model whose parent no longer lists it is not live.
        boolean live = true;
        WmiMathDocumentModel docModel = model != null ? model.getDocument() : null;

        while (model != null) {
            if (model == docModel) {
                break;
            } else {
                // Walk to the parent and find this model.  If any
                // of these steps fail, then this model isn't
                // connected.
                WmiCompositeModel parent = model.getParent();
                int index = parent != null ? parent.indexOf(model) : -1;

                if (index >= 0) {
                    model = parent;
                    parent = model.getParent();
                } else {
                    live = false;
                    break;
                }
            }
        }

        return live;
    }

    /**
     * children stays null until the first addChild. Null means the start node, or no siblings in
     * the search direction.
     */
    private class SearchNode {
        private WmiModel parent;
        private LinkedList children;

        private SearchNode(WmiModel parent) {
            this.parent = parent;
        }

        private void addChild(WmiModel child) {
            if (children == null) {
                children = new LinkedList();
            }

            children.add(child);
        }

    }
}
