package com.tallezo.mathdoc.util;

import com.tallezo.mathdoc.exception.WmiErrorLog;

import java.util.Arrays;

/**
 * A stack of child indices from the root down. Only the first length entries of path are
 * meaningful; the rest is spare capacity. Entries may be negative and then count from the end for
 * synchronized elements.
 */
public abstract class WmiAncestorPath implements Cloneable, Comparable {

    /**
     * The default capacity of an ancestor path
     */
    protected static final int DEFAULT_CAPACITY = 10;

    /**
     * The amount to increase the capacity of an ancestor path by
     * when it runs out of room in the path array
     */
    protected static final float GROWTH_FACTOR = 1.50f;

    /**
     * Indicates that a path is not meant to point
     * to any content
     */
    public static final int SELECT_NONE = 0;
    
    /**
     * Indicates that a path is partially complete and can only point to a 
     * graphical representation 
     */
    public static final int SELECT_PARTIAL = 1;
    
    /**
     * Indicates that a path is complete when selection is considered
     */
    public static final int SELECT_FULL = 2;

    /**
     * This is used for synchronized elements that only produce their content
     * when being printed. The indices of this element count from the end of
     * the array (i.e. -1 is the last element, -2 is the second last element,
     * etc.). This allows the path to remain consistent, without having to
     * differentiate from whether of not we are printing.
     *
     * Example:
     *
     *  if we have a synch element, then a path might point to something like:
     *
     *      [1,0]
     *
     *  but, if we remove the synch element (i.e. we are printing, but selecting) we may get:
     *
     *      [1,-1]
     *
     *  This allows the structure to remain intact.
     */
    protected int[] path;

    /**
     * The length of the path
     */
    protected int length = 0;

    /**
     * Constructs a path of the default length
     */
    protected WmiAncestorPath() {
        this.ensureCapacity(DEFAULT_CAPACITY);
    }

    /**
     * Clones the input path. Note that this initializes a new path of the correct size
     * and copies the contents of the source path over.
     */
    protected WmiAncestorPath(WmiAncestorPath reference) {
        this.length = reference.length;

        // The copy's array is sized to exactly length, so a copy of an empty path has a
        // zero-length array, and its first push grows it to 1.
        this.path = new int[length];
        System.arraycopy(reference.path, 0, this.path, 0, length);
    }

    /**
     * This ensures that the path has the given size. If the current size is less than
     * the requested size then the path gets "grown". This uses a grown factor of
     * X1.5, to amortize the cost of re-allocations.
     */
    private void ensureCapacity(int size) {
        if (this.path == null) {
            this.path = new int[size];
        } else {
            if (this.path.length < size) {
                // Grows by 1.5x but never below the requested size: 10 becomes 15, then 22, while
                // a zero-length array jumps straight to size.
                int newSize = (int)(WmiAncestorPath.GROWTH_FACTOR * this.path.length);
                if (newSize < size) {
                    newSize = size;
                }

                int[] newArray = new int[newSize];
                System.arraycopy(this.path, 0, newArray, 0, this.path.length);
                this.path = newArray;
            }
        }
    }

    /**
     * Returns the length of the path
     */
    public int depth() {
        return this.length;
    }

    /**
     * This determines whether or not this path is greater than the input path. We currently
     * use the comparison result to make this decision.
     *
     * Note that this method does not provide a complete ordering.
     */
    public boolean greaterThan(WmiAncestorPath reference) {
        boolean result = false;

        // compareTo only looks at the shared depth, so [1,0,2] against [1,0] gives 0 here and the
        // extra depth then makes it greater. The reverse comparison and equal paths both give
        // false.
        int diff = this.compareTo(reference);

        // if the shared part of both paths is equal and this path is deeper,
        // then this path is treated as the greater one
        if (diff == 0 && this.length > reference.depth()) {
            diff = 1;
        }

        if (diff > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Progress along the path to the next element at the current depth. Does nothing
     * if the path is empty.
     */
    public void next() {
        if (this.length > 0) {
            this.path[this.length-1]++;
        }
    }

    /**
     * Retreat along the path to the previous element at the current depth. Does nothing
     * if the path is empty.
     */
    public void prev() {
        if (this.length > 0) {
            // There is no lower bound, so prev() at index 0 yields -1, which peek and compareTo
            // treat as an end-relative index.
            this.path[this.length-1]--;
        }
    }

    /**
     * This views at the element in the path at the desired level. This returns invalid indices
     * as -1. Note that a path index of -1 is a valid value resulting from the path walking
     * over a synchronous element.
     */
    public int peek(int level) {
        // An out-of-range level also returns -1, so it cannot be told apart from a stored -1.
        int value = -1;

        if (level < this.length && level >= 0) {
            value = this.path[level];
        }

        return value;
    }

    /**
     * This modifies the given path element to point to the desired location. Note that we do some
     * error checking to ensure that under no circumstances the path gets invalid values.
     */
    public void poke(int level, int value) {
        // Negative values are ignored without notice, so poke cannot write an end-relative index,
        // though push and prev can.
        if (level < this.length && level >= 0 && value >= 0) {
            this.path[level] = value;
        }
    }

    /**
     * This removes the last element of the path
     */
    public int pop() {
        int value = this.top();
        this.length--;

        return value;
    }

    /**
     * This returns the path element at the top of the path
     */
    public int top() {
        // On an empty path this is peek(-1), which returns -1.
        return this.peek(this.length-1);
    }

    /**
     * This adds a value onto the path
     */
    public void push(int index) {
        ensureCapacity(this.length + 1);
        this.path[this.length++] = index;
    }

    /**
     * This compares two ancestor paths and returns an integer that indicates
     * whether or not this path occurs before, after or in the same spot as
     * the one it was compared. The semantics for the results are:
     *
     *  0        = points to the same content over the common depth
     *  positive = at the first differing level, this path occurs after the other path
     *  negative = at the first differing level, this path occurs before the other path
     *
     * Note that this returns a result based solely on the path (i.e. it does not consider
     * whether or not the given paths are charts in any way). In order to selectively compare
     * the paths, it is up to the caller to ensure that the paths point to chart elements
     * and do some of the pre-screening.
     *
     * Also note that this method is not generally safe to use on paths that differ in depth. The
     * existence of algorithms suchs as greaterThan help to minimize some of the uncertainties
     * that arise from this.
     */
    public int compareTo(Object o) {
        WmiAncestorPath otherPath = (WmiAncestorPath)o;

        // Only the shared depth is compared, and extra levels of the longer path are ignored.
        int compareDepth = Math.min(this.length, otherPath.length);
        int diff = 0;

        for (int d=0; d < compareDepth && diff == 0; d++) {
            // A negative index sorts before any non-negative one at the same level, and two
            // negatives compare equal whatever their values.
            if (otherPath.peek(d) < 0) {
                // we map this to 0 because we are going through our
                // rules. If this is also negative, then we treat them
                // as the same (i.e. 0). If it is positive, then we
                // have skipped to the next level and to maintain consistency
                // in our representation we treat it as a -1 (i.e. they have
                // the same level in their structure)
                diff = (this.peek(d) < 0) ? 0 : -1;
            } else if (this.peek(d) < 0) {
                // Same logic as for negatives except here since we have
                // skipped beyond our target level to a subsequent one,
                // we treat ourselves as positive (i.e. def. on later
                // branch)
                diff = 1;
            } else {
                // The result is the raw index difference, not just a sign: [1,2] against [1,5]
                // gives -3.
                diff = this.peek(d) - otherPath.peek(d);
            }
        }

        return diff;
    }

     /**
     * This determines if the given object is equal to this one.
     */
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (obj instanceof WmiAncestorPath) {
            WmiAncestorPath pathObj = (WmiAncestorPath)obj;
            // Depth must match as well, because compareTo alone treats [1] and [1,0] as equal.
            if (this.depth() == pathObj.depth() && this.compareTo(obj) == 0) {
                isEqual = true;
            } else {
                isEqual = false;
            }
        }

        return isEqual;
    }

    /**
     * Returns a hash code consistent with equals.
     */
    public int hashCode() {
        int hash = this.length;
        for (int i = 0; i < this.length; i++) {
            // compareTo treats all negative indices as equal, so they hash alike
            hash = 31 * hash + ((this.path[i] < 0) ? -1 : this.path[i]);
        }
        return hash;
    }

    /**
     * This returns a string representation of the path. This walks the path array
     * and lists its contents in [] delims.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Example output: path:[1,0,2]; an empty path gives path:[].
        sb.append("path:[");
        for(int i=0; i<this.length; i++) {
            sb.append(this.path[i]);
            if (i < this.length-1) {
                sb.append(",");
            }
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * This can be used to find the deepest common point between two
     * ancestor paths. For example, the paths:
     *
     *  [1,0,0]
     *  [1,1,0,0]
     *
     *  would yield the common path:
     *
     *  [1]
     *
     * @param firstPath  one of the paths, also used as the template for the result
     * @param secondPath the other path
     *
     * @return an ancestor path object giving the zero based index matrix for the common path
     */
    public static WmiAncestorPath commonPath(WmiAncestorPath firstPath, WmiAncestorPath secondPath) {
        WmiAncestorPath parent = null;

        try {
            // The result is cloned from firstPath (or secondPath when firstPath is null) so it
            // keeps that path's runtime type. If this clone throws, the error is logged and null
            // is returned.
            if (firstPath == null && secondPath == null) {
                return null;
            }
            parent = (WmiAncestorPath)(firstPath != null ? firstPath : secondPath).clone();

            parent.length = 0;

            Arrays.fill(parent.path, 0);

            if (firstPath == null || secondPath == null) {
                return parent;
            }

            WmiAncestorPath first = (WmiAncestorPath)firstPath.clone();
            WmiAncestorPath second = (WmiAncestorPath)secondPath.clone();

            // Both copies are cut to the shallower depth before the level-by-level comparison, and
            // the inputs themselves are not popped.
            while(first.depth() > second.depth()) {
                first.pop();
            }

            while(second.depth() > first.depth()) {
                second.pop();
            }

            // This stops at the first differing level, so only the shared leading prefix is
            // pushed: [1,0,0] and [1,1,0,0] give [1].
            for(int idx=0; idx<first.depth(); idx++) {
                if (first.peek(idx) == second.peek(idx)) {
                    parent.push(first.peek(idx));
                } else {
                    break;
                }
            }

        } catch (CloneNotSupportedException e) {
            WmiErrorLog.log(e);
        }

        return parent;
    }
}
