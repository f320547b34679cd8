package com.tallezo.client.prettyprinter;

import java.util.Iterator;
import java.util.List;

/**
 * In order to iterate over the leaf boxes, this class find the paths from the 
 * the top box down to the currently selected leaf box in order to select
 * the adjacent leaf boxes in a pre or post order leaf box traversal.
 */
public abstract class LeafBoxIterator implements Iterator {

    private LayoutBox currentBox;
    private LayoutBox rootBox;
    private List pathToCurrent; //path from top of tree down to the current leaf box
    /**
     * While true, the first hasNext returns true without moving, so the starting leaf is itself
     * returned.
     */
    private boolean justCreated = true; 
    /**
     * True when currentBox has already been advanced by hasNext and not yet returned by next.
     */
    private boolean boxUpdated = true; //flag of if the box has been changed or not;

    protected LeafBoxIterator(LayoutBox box, LayoutBox root) {

        rootBox = root;
 
        if (box != null) {
         
            //set the starting leafbox to be the box passed in.  Set the traversal
            //based on backward or forward
            currentBox = box;
            // Uses up the justCreated flag. The next hasNext then moves on, so a given starting
            // box is not itself returned; starting from the root does return the first leaf.
            hasNext();
        } 
        else {
            //get the first box in the traversal, using the proper traversal method
            currentBox = findFirstLeaf(root);
        }
        updatePath();
    }

    
    /**
     * Child/ancestor traversal order.  For pre-order traversal (forward iteration) this will be
     * layoutBox.children[0], for post-order (backward iteration) this would be
     * layoutBox.children[layoutBox.children.length - 1]
     */ 
    protected abstract LayoutBox getFirstInTraversal(LayoutBox box);

    /**
     * order of child traversal.  For pre-order traversal (forward iteration)
     * this will be index + 1, for post-order (backward iteration) this will be index - 1
     */
    protected abstract int getNextIndexInTraversal(int index);

    /**
     * get the next child at the current level in the traversal.  For pre order traversal (forward iteration)
     * if there is another sibling of "box", it is returned.  Otherwise null is returned (same idea for post
     * order with less than).
     */
    protected LayoutBox getNextAtCurrentLevelInTraversal(LayoutBox box, LayoutBox parent) {

        if (hasNextInTraversal(box, parent)) {
            int indexOfCurrent = parent.indexOf(box);
            int nextIndex = getNextIndexInTraversal(indexOfCurrent);
            return parent.getChild(nextIndex);
        }
        // there wasn't another box at this level in the appropriate traversal order
        // return null for this level
        return null;
    }

    /**
     * booleans whether there is another child at the current level in the traversal
     */
    protected boolean hasNextInTraversal(LayoutBox box, LayoutBox parent) {

        int indexOfCurrent = parent.indexOf(box);
        int nextIndex = getNextIndexInTraversal(indexOfCurrent);

        // False when box is not a child of parent (-1) or the next index is outside
        // 0..numChildren-1.
        return (indexOfCurrent == -1 || nextIndex < 0 || nextIndex >= parent.numChildren()) ? false : true;
    }

    /**
     * descend the tree in the appropriate traversal order to find the left-most (in the forward iteration)
     * or right-most (in the backward iteration) leaf box under the current one
     */
    private LayoutBox findFirstLeaf(LayoutBox box) {

        LayoutBox parent = box;
        LayoutBox child = getFirstInTraversal(parent);
    
        // Descent stops at the first box whose getFirstInTraversal gives null, and that box is
        // taken as the leaf.
        while (child != null) {
            parent = child;
            child = getFirstInTraversal(parent); //in a forward iteration this will be layoutBox[0], in a backward iteration it will be last
        }
    
        return parent;
    }

    /**
     * find the parent of this box using the list we've built up for this purpose.  This ends
     * up being a big performance boost versus going up the tree.
     */
    private LayoutBox findParentInList(LayoutBox box) {

        int i = pathToCurrent.indexOf(box);
        // Index 0 is the root, which has no parent in the list.
        if (i > 0) {
            return (LayoutBox)pathToCurrent.get(i - 1);
        }
        return null;
    }

    /**
     * Get the path from the root to the current leaf box.  We always want
     * the path from the top of this selection list.
     */
    private void updatePath() {
        pathToCurrent = BoxUtils.findPathToBox(rootBox, currentBox);
        // currentBox is appended so findParentInList can find its parent; the list runs root
        // first.
        pathToCurrent.add(currentBox);
    }

    /**
     * get the next leaf box from the current one in the appropriate traversal order
     */
    protected LayoutBox getNextInTraversal(LayoutBox box, LayoutBox parent) { 

        // Climbing past the root ends the traversal.
        if (parent == null) { // if we're at the root
            return null;
        } 
        
        LayoutBox nextChild = getNextAtCurrentLevelInTraversal(box, parent);
        if (nextChild != null) { //get the first leaf under this box.
            return findFirstLeaf(nextChild);
        } 

        //we're out of boxes at this level for this traversal
        //go up one level in the selection stack
        if (parent != null) {
            // Climbs one level using the stored path, so recursion depth is at most the path
            // length.
            LayoutBox grandparent = findParentInList(parent);
            return getNextInTraversal(parent, grandparent);
        }
        
        return null;
    }

    public boolean hasNext() {

        if (justCreated) {
            justCreated = false;
            return true;
        }

        // Advances. On reaching the end, currentBox becomes null and the path is left as it was.
        LayoutBox currentParent = findParentInList(currentBox);
        LayoutBox box = getNextInTraversal(currentBox, currentParent);

        currentBox = box;
        if (currentBox != null) {
            updatePath();
        }
        // Set even when exhausted, so next then returns null rather than throwing
        // NoSuchElementException.
        boxUpdated = true;
        return (currentBox == null) ? false : true;
    }

    public Object next() {
        // next without a prior hasNext advances first. Two hasNext calls without next advance
        // twice, skipping a leaf.
        if (!boxUpdated) {
            hasNext();
        }
        boxUpdated = false;
        return currentBox;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }


//implementations
    public static class ForwardLeafBoxIterator extends LeafBoxIterator {

        public ForwardLeafBoxIterator(LayoutBox box, LayoutBox root) {
            super(box, root);
        }

        protected LayoutBox getFirstInTraversal(LayoutBox box) {
            // Pre-order: descend to the first child and move to higher indices.
            return box.getChild(0);
        }

        protected int getNextIndexInTraversal(int i) {
            return i + 1;
        }

    }

    public static class BackwardLeafBoxIterator extends LeafBoxIterator {

        public BackwardLeafBoxIterator(LayoutBox box, LayoutBox root) {
            super(box, root);
        }

        protected LayoutBox getFirstInTraversal(LayoutBox box) {
            // Post-order: descend to the last child and move to lower indices.
            return box.getChild(box.numChildren() - 1);
        }

        protected int getNextIndexInTraversal(int i) {
            return i - 1;
        }        

    }

}
