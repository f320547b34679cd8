/*
 * Holds an ordered pair of model paths and walks every model of the document tree that lies
 * between them, reporting each model to a visitor as fully or partially selected. walkInterval
 * starts at the common parent of the two bounds, and walkIntervalChildren descends depth-first,
 * pushing each child index onto one shared path and popping it afterwards. inInterval prunes
 * children that lie outside the bounds, and getBeginOffset and getEndOffset tell whether a bound
 * cuts into a text leaf. A model is visited only after its children, so parents are reported after
 * their descendants.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public class WmiModelPathInterval {
    private WmiModelPath lowerBound;
    private WmiModelPath upperBound;
    
    /**
     * The bounds are kept as clones in ascending order; when second is not greater than first,
     * including equal paths, second becomes the lower bound.
     */
    public WmiModelPathInterval(WmiModelPath first, WmiModelPath second) {
        if (second.greaterThan(first)) {  //  make sure that the interval is well ordered
            lowerBound = (WmiModelPath)first.clone(); 
            upperBound = (WmiModelPath)second.clone();
        } else {
            lowerBound = (WmiModelPath)second.clone(); 
            upperBound = (WmiModelPath)first.clone();
        }
    }

    /**
     * When path is an exact prefix of the lower bound, returns the lower bound's next entry, which
     * is the start offset inside the text at path; otherwise returns 0. Example: lower bound
     * [0,2,5] with path [0,2] gives 5, and path [0,3] gives 0.
     */
    private int getBeginOffset(WmiModelPath path, WmiTextModel model)
    {
        int offset = 0;
        int depth = path.depth();
        int fromDepth = lowerBound.depth();
        boolean checkEndDepth = true;
        for (int i = 0; i < depth; i++) {
            if (i < fromDepth) {
                if (path.peek(i) != lowerBound.peek(i)) {
                    checkEndDepth = false;
                    break;
                }
            } else {
                checkEndDepth = false;
                break;
            }
        }
        if (checkEndDepth && fromDepth > depth) {
            offset = lowerBound.peek(depth);
        }
        return offset;
    }

    /**
     * Mirrors getBeginOffset for the upper bound and defaults to the full text length. Example:
     * upper bound [1,4,7] with path [1,4] gives 7, and path [1,3] gives getLength().
     */
    private int getEndOffset(WmiModelPath path, WmiTextModel model) 
        throws WmiNoReadAccessException
    {
        int offset = model.getLength();
        int depth = path.depth();
        int toDepth = upperBound.depth();
        boolean checkEndDepth = true;
        for (int i = 0; i < depth; i++) {
            if (i < toDepth) {
                if (path.peek(i) != upperBound.peek(i)) {
                    checkEndDepth = false;
                    break;
                }
            } else {
                checkEndDepth = false;
                break;
            }
        }
        if (checkEndDepth && toDepth > depth) {
            offset = upperBound.peek(depth);
        }
        return offset;
    }

    /**
     * Compares path level by level with both bounds and stops checking a side once path moves
     * strictly inside it. An empty path returns false. Example: with bounds [1,3] and [2,0], [1,2]
     * fails at level 1 because 2 < 3, [1,4] passes, and [2,1] fails because 1 > 0.
     */
    private boolean inInterval(WmiModelPath path) {
        boolean inside = false;
        int index;
        int i;
        int size = path.depth();
        int fromDepth = lowerBound.depth();
        int toDepth = upperBound.depth();
        boolean checkLow = true;
        boolean checkHigh = true;
        for (i = 0; i < size; i++) {
            inside = true;
            index = path.peek(i);
            if (checkLow) {
                if (i < fromDepth) {
                    int low = lowerBound.peek(i);
                    if (index < 0) {
                        inside = false;
                        break;
                    } else if (index < low) {
                        inside = false;
                        break;
                    } else if (index == low) {
                        inside = true;
                    } else {
                        checkLow = false;
                    }
                } else {
                    inside = true;
                }
            }
            if (checkHigh) {
                if (i < toDepth) {
                    int high = upperBound.peek(i);
                    if (index < 0 && i == size - 1) {
                        inside = true;
                    } else if (high < 0) {
                        inside = true;
                        checkHigh = false;
                    } else if (index > high) {
                        inside = false;
                        break;
                    } else if (index == high) {
                        inside = true;
                    } else {
                        checkHigh = false;
                    }
                    
                } else {
                    inside = true;
                }
            }
        }
        return inside;
    }
    
    /**
     * Returns 0 if the model is not selected, 1 if partially selected and 2 if fully selected.
     */
    protected int walkIntervalChildren(WmiModelPath rootPath, WmiModel model, WmiMathDocumentModel doc, WmiModelPathWalker visitor)
        throws WmiNoReadAccessException
    {
        int kids;
        int k;
        int selected = 0;
        if (model instanceof WmiCompositeModel) {
            WmiCompositeModel composite = (WmiCompositeModel)model;
            kids = composite.getChildCount();
            int partialKids = 0;
            int fullKids = 0;
            for (k = 0; k < kids; k++) {
                // rootPath is shared by the whole recursion, so each push must be matched by the
                // pop below even when the child is skipped; otherwise later siblings would be
                // tested with a wrong path.
                rootPath.push(k);
                if (inInterval(rootPath)) {
                    int childSelected = walkIntervalChildren(rootPath, composite.getChild(k), doc, visitor);
                    if (childSelected == 2) {
                        fullKids += 1;
                    } else if (childSelected == 1) {
                        partialKids += 1;
                    }
                }
                rootPath.pop();
            }
            // A composite is full only when every child is full. One with no children matches 0 ==
            // 0 and is reported as full.
            if (fullKids == kids) {
                selected = 2;
            } else if (fullKids > 0 || partialKids > 0) {
                selected = 1;
            }
        } else if (model instanceof WmiTextModel) {
            WmiTextModel textModel = (WmiTextModel)model;
            //  first check if we are at the begin bound
            selected = 2;
            int begin = getBeginOffset(rootPath, textModel);
            if (begin > 0) {
                selected = 1;
            } else {
                int end = getEndOffset(rootPath, textModel);
                if (end >= 0) {
                    if (end < textModel.getLength()) {
                        selected = 1;
                    }
                }
            }
        } else {
            selected = 2;
        }
        if (selected != 0) {
            visitor.visitModel(model, selected == 2);
        }
        return selected;
    }
    
    public WmiModelPath getLowerBound() {
        return lowerBound;
    }
    
    public WmiModelPath getUpperBound() {
        return upperBound;
    }
    
    public void walkInterval(WmiMathDocumentModel doc, WmiModelPathWalker visitor)
        throws WmiNoReadAccessException
    {
        // Only the subtree under the common parent is walked. Nothing is visited when the visitor
        // is null or the path resolves to no position.
        WmiModelPath rootPath = WmiModelPath.commonParent(lowerBound, upperBound);
        WmiModelPosition modelPos = rootPath.getModelPosition(doc);
        if (visitor != null && modelPos != null) {
            walkIntervalChildren(rootPath, modelPos.getModel(), doc, visitor);
        }
    }
    
    public static interface WmiModelPathWalker
    {
        /**
         * Called for each model in the interval that is at least partially selected.
         */
        public void visitModel(WmiModel model, boolean fullySelected);
    }
}
