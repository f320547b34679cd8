package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

import java.util.Iterator;

/**
 * Abstract base implementation for composite layout boxes.
 * Most methods that deal with children and rely on the getChild
 * method to do most of the work.
 */
public abstract class AbstractBranchLayoutBox extends AbstractLayoutBox {

    protected LayoutBox[] children; // the output boxes in display order
    public String name = ""; // to help with debugging
    protected String data = ""; // to help with debugging
    /**
     * Count of added children. children.length may exceed it, leaving null slots at the end of the
     * array.
     */
    int numChildren = 0;
    protected SelectionData selectionData;

    /**
     * children stays null until the first addChild.
     */
    protected AbstractBranchLayoutBox() {
        name = "";
        children = null;
    }


    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#setData(java.lang.String)
     */
    public void setData(String d) {data = d;}

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#getData()
     */
    public String getData() {return data;}

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#hasChildren()
     */
    public boolean hasChildren() {
        if (children != null && children.length > 0) {
            return true;
        }
        return false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#numChildren()
     */
    public int numChildren() {return numChildren;}

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#indexOf(com.tallezo.client.prettyprinter.LayoutBox)
     */
    public int indexOf(LayoutBox child) {
        // Null slots are skipped, so indexOf(null) returns -1. equals decides a match, and the
        // first match wins.
        int position = -1;
        for (int i = 0; i < numChildren(); i++) {
            if (getChild(i) != null && getChild(i).equals(child)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#getChild(int)
     */
    public LayoutBox getChild(int index) {
        LayoutBox child = null;

        // An out-of-range index returns null rather than throwing.
        if(index >= 0 && index < numChildren()) {
            child = children[index];
        }
        // if we're retrieving the last child, go ahead and fix up the array
        // by chopping off any null tail elements
        if(index >= 0 && index == numChildren - 1) {
            // Scans from index up to, but not including, the final slot, and cuts the array at the
            // first null found. For example, with length 5, numChildren 2 and nulls at 2 and 3,
            // asking for child 1 leaves an array of length 2. The final slot is never examined.
            int lastNullChild = -1;
            int firstNullChild = -1;
            for(int i=index; i<children.length - 1; i++) {
                if (children[i] == null) {
                    firstNullChild = (firstNullChild == -1) ? i : firstNullChild;
                    lastNullChild = i;
                }
            }
            if (lastNullChild > -1 && firstNullChild > -1) {
                LayoutBox[] newKids = new LayoutBox[firstNullChild];
                System.arraycopy(children, 0, newKids, 0, firstNullChild);
                children = newKids;
            }
        }

        return child;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#addChild(com.tallezo.client.prettyprinter.LayoutBox)
     */
    public void addChild(LayoutBox child) {
        // Placement order: the slot at numChildren when the array has room, otherwise the first
        // null slot past the count, otherwise the array grows by exactly one. A null child is stored and counted
        // like any other.
        boolean set = false;
        if (children != null && children.length > 0) {
            if (numChildren>= children.length) {
                for(int i = numChildren; i<children.length; i++) {
                    if (children[i] == null) {
                        set = true;
                        children[i] = child;
                        break;
                    }
                }
            } else {
                children[numChildren] = child;
                set = true;
            }
        }
        if (!set) {
            if(children != null && children.length != 0) {
                // Copies numChildren entries, so the array must hold at least that many here.
                LayoutBox[] newKids = new LayoutBox[numChildren()+1];
                System.arraycopy(children, 0, newKids, 0, numChildren());
                newKids[newKids.length-1] = child;
                children = newKids;
            } else {
                children = new LayoutBox[1];
                children[0] = child;
            }
            set = true;
        }
        if (set) {
            numChildren++;
        }
        // Any change to the children makes the layout stale until computeSize runs again.
        validLayout = false;
    }

    /* (non-Javadoc)
     * @see com.tallezo.client.prettyprinter.LayoutBox#removeChild(int)
     */
    public void removeChild(int index) {

        // create an array which is one smaller than the original and
        // copy the elements into it, skipping over the removed one
        LayoutBox[] newKids = new LayoutBox[numChildren()-1];
        // index must lie in 0..numChildren-1 and numChildren must be at least 1, or the allocation
        // or arraycopy throws. For example, removing index 1 from [a, b, c] gives [a, c], and any
        // null tail slots are dropped.
        System.arraycopy(children,0,newKids,0,index);
        System.arraycopy(children,index+1,newKids,index,(numChildren() - index - 1));
        children = newKids;
        numChildren--;
        validLayout = false;
    }

    /**
     * Returns an iterator on the children for this layout box.
     * Calling the remove() method on this iterator is the same as calling
     * the removeChild(i) method, where i is the last element returned in the
     * iterator.
     * @return the <code>Iterator</code> to iterate over the children of this
     *         layout box.
     */
    public Iterator getChildren() {
        return new ChildArrayIterator();
    }

    /**
     * Retrieves an <code>Iterator</code> on anchors in the layout tree beginning
     * at this element.  The correct order of the anchors in the tree is defined
     * as the order obtained from an in-order traversal of the tree.
     * @return the <code>Iterator</code> on the anchors, in order from a traversal above left-to-right.
     */
    abstract public Iterator getAnchors();


    /**
     * Add a layout anchor to this <code>LayoutBox</code>.
     * @param anchor the anchor to add.
     */
    abstract public void addLayoutAnchor(LayoutAnchor anchor);

    /**
     * Returns the selection data for this layout box.  The selection data
     * type has to match the selectability of this box.
     * @return the selection data for this box.
     */
    public SelectionData getSelectionData() {
        // Explicit selection data wins. Otherwise a StandardSelectionData built from
        // getSelectionCode() is offered to setDefaultSelectionData. In this class those hooks
        // store nothing and return null, so without overrides the result is null.
        SelectionData temp = null;
        if (selectionData != null) {
            temp = selectionData;
        } else {
            if (getDefaultSelectionData() == null) {
                setDefaultSelectionData(new StandardSelectionData(getSelectionCode()));
            }
        }
        temp = (temp == null) ? getDefaultSelectionData() : temp;
        return temp;
    }

    /**
     * Sets the default selection data for the layout box
     */
    public void setDefaultSelectionData(SelectionData defaultSD) {};

    /** returns the value to use in selection data */
    public SelectionData getDefaultSelectionData() { return null; }

    /**
     * Sets the selection data for this layout box.
     * @param sD the selection data sets for this box.
     */
    public void setSelectionData(SelectionData sD) {
         selectionData = sD;
    }

    /**
     * returns the value to use in selection data */
    protected int getSelectionCode() { return SelectionData.SUBSELECTABLE; }

    /**
     * Applies the layout of this box on itself.  This involves applying the
     * layout algorithm to some set of data which has previously been configured.
     * This method allows the caller to invoke all of the layout of this box from
     * within the layout box.
     */
    abstract public void applyLayout();

    /**
     * Descends through the first children and places the first leaf box
     * at the origin (0, 0).
     */
    public void setTheFirstOrigin() {
        // Needs at least one child; a null first child throws.
        LayoutBox child = getChild(0);
        if (child.hasChildren()) {
            child.setTheFirstOrigin();
        } else {
            child.setOrigin(0,0);
        }
    }

    /**
     * Computes the baseline, width and height for this layout box, based
     * on the dimensions of the children of this box.
     */
    public void computeSize() {
        // bottom starts at this box's own y origin (0 with no children) and top at 0, so the measured span always
        // includes both. Example: own y 0 and children (y -3, height 10) and (y 2, height 5) give
        // bottom -3, top 7 and height 10.
        double width = 0;
        double top = 0;
        double bottom = (numChildren() > 0) ? getYorig() : 0;
        LayoutBox child = null;
        double childOffset = 0;
        double childHeight = 0;

        for (int i = 0 ; i < numChildren(); i++) {
            child = getChild(i);
            childOffset = child.getYorig();
            childHeight = child.getHeight();

            if (childOffset < bottom) {
                bottom = childOffset;
            }

            if (childOffset + childHeight > top) {
                top = childOffset + childHeight;
            }

            // Widths are summed, so children are measured as placed side by side, each including
            // its bearings.
            width += child.getTotalWidth();

        }
        // Shifts the children so the lowest bottom sits at 0; in the example above every child
        // moves up by 3. This runs before this box's own origin is reset to (0, 0).
        adjustBaselineAndOrigins(bottom);

        setSize(width, top - bottom);
        setOrigin(0, 0);

        validLayout = true;
    }

    /**
     * Translates the layout's children so that their bounding
     * boxes align themselves to the lowest measured bottom over all
     * of the children, and so that the origins will be nonnegative.
     */

    protected void adjustBaselineAndOrigins(double bottomMeasure) {

        // compute the baseline, which is happily the baseline of the first child
        baseline = 0;
        // The first child's baseline is read before any shift, and the shift is then applied to
        // this box's baseline separately.
        if (hasChildren() && getChild(0) != null) {
            baseline = getChild(0).getBaseline();
        }

        // Example: bottomMeasure -3 moves every child up by 3 and raises a baseline of 4 to 7. A
        // zero bottom needs no shift.
        if (bottomMeasure != 0) {
            LayoutPoint offset = new LayoutPoint(0, -bottomMeasure);

            // Translate the children's origins by the offset
            for (int i = 0; i < numChildren(); i++) {
                getChild(i).translateOrigin(offset);
            }
            // adjust the baseline
            baseline -= bottomMeasure;
        }
    }

    /**
     * Recursively invalidate all of the layout boxes controlled by this one.
     * That means forcing each box in the layout tree to re-calculate it's position
     * and size, if appropriate.  This is useful when making significant changes
     * to the layout to force the system to pick up the new layout.
     */
    public void invalidateAll() {
        // Children first, then this box. Null slots are skipped.
        for (int i = 0; i < numChildren(); i++) {
            if (getChild(i) != null) {
                getChild(i).invalidateAll();
            }
        }
        validate(false);
    }

    /**
     * Resets this layout box, so that whatever semantics that a layout box imposes are lost
     * and the <code>LayoutBox</code> is forced to be recalculated.  This method
     * works by invalidating this <code>LayoutBox</code>, then validating it.  During the
     * validation process, any anchors would will be created again based on the current semantics,
     * which are hopefully different than whatever existed prior to this <code>resetLayout</code>
     * call.
     */
    static void resetLayout(LayoutBox box) {
        // Invalidation must come first so applyLayout recomputes instead of keeping the old
        // layout.
        box.invalidateAll();
        box.applyLayout();
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        if (sizeSet) {
            result.append(" Size ");
            result.append(getSize());
        } else {
            result.append(" Size not Set");
        }
        result.append(" Origin ");
        result.append(origin);
        result.append("\nLayoutAnchors:\n");
        // getAnchors must not return null here.
        Iterator iLayoutAnchors = getAnchors();
        int cnt = 0;
        while (iLayoutAnchors.hasNext()) {
            LayoutAnchor an = (LayoutAnchor)iLayoutAnchors.next();
            result.append(an);
            cnt++;
            if (iLayoutAnchors.hasNext()) {
                result.append("\n");
            }
        }

        if (cnt > 0) {
            result.append("\n");
        }
        if (numChildren() > 0) {
            result.append("Children:\n");
        }
        for (Iterator iChildren = getChildren(); iChildren.hasNext();) {
            LayoutBox b = (LayoutBox) iChildren.next();
            result.append(b);
        }

        result.append("Data: ");
        result.append(data);
        result.append("\n");
        result.append("end ");
        result.append(name);
        result.append("\n");
        return result.toString();
    }

    public void setDag(Dag dag)
    {
        this.dag = dag;
    }

    public void setAllDags(Dag dag)
    {
        for (int i = 0; i < numChildren(); i++)
        {
            // Children first, then this box. Unlike invalidateAll, there is no null check, so
            // every counted slot must hold a box.
            getChild(i).setAllDags(dag);
        }
        setDag(dag);
    }

    public Dag getDag()
    {
        return dag;
    }

    /**
     * Returns the name that identifies this type of layout box.
     */
    public String getName() {
        return name;
    }


    /**
     * ChildArrayIterator is an iterator on the children
     * of a LayoutBox.  Any boxes that use a LayoutBox array to store
     * children may use this to implement their getChildren()
     * method.  This provides a default iterator on the children of
     * the LayoutBox
     */
    private class ChildArrayIterator implements Iterator {

        /**
         * Index that next() returns. remove() steps it back one so the child that slides into the
         * removed slot is returned next, which means remove() must follow a next().
         */
        int position = 0;

        /**
         * Default constructor to provide a scope to the
         * iterator class that is within the LayoutBox
         */
        ChildArrayIterator() {
        }

        /**
         * Returns true if there are more elements in this
         * iterator.
         */
        public boolean hasNext() {
            if (position < numChildren) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns the next element in this iterator.
         */
        public Object next() {
            // hasNext compares against the live numChildren, so removals during iteration are
            // reflected.
            return getChild(position++);
        }


        /**
         * Removes the element that was last returned by next()
         * from this Iterator and from the actual layout box
         * that owns this iterator.
         */
        public void remove() {
            // we should only ever need to call this on the layoutbox to
            // remove the element from the array
            removeChild(--position);
        }
    }

}
