package com.tallezo.client.prettyprinter;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.linebreaker.DefaultLineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreaker;
import com.tallezo.client.prettyprinter.linebreaker.LineBreakerFactory;
import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;
import java.util.List;

/**
 * LayoutBox serves as the base for implementing all layout boxes.
 *
 * LayoutBox contains methods for holding the generic attributes of
 * display boxes, including bounding box size and origin.  It provides
 * accessors for the orgin and size parameters, as well as accessors
 * for the children of the layout box and whether the item is selectable.
 *
 * For each layout box, there are a number of dimensions which we store.
 * For X dimensions, these are:
 *    1. width for the smallest bounding rectangle around the component
 *          for which the width is measured
 *    2. origin for the X offset from the origin for whatever graphics
 *          context is being used for displaying the boxes.  The origin is
 *          typically the lower left hand corner
 *    3. total width, which is the smallest distance from the X origin to the
 *          next logical box.  This ends up being larger than just the right
 *          edge of the bounding rectangle box
 *
 * For Y dimensions, they are:
 *    1. height, which is the smallest bounding rectangle around the object
 *    2. baseline offset, which is the offset of the baseline from the origin
 *    3. top, which is simply the height + the origin Y value
 */
public abstract class AbstractLayoutBox implements LayoutBox {

    /**
     * lsb and rsb are the left and right bearings that getTotalWidth adds to width.
     */
    protected double width,
                     height,
                     baseline, lsb, rsb;
    /**
     * Set only by setSize. toString reports "Size not Set" until then.
     */
    protected boolean sizeSet = false;
    /**
     * Cleared when children change and set again by computeSize.
     */
    protected boolean validLayout = false;

    /**
     * Stores the (x,y) values for the lower left hand corner of the box.
     */
    protected LayoutPoint origin = new LayoutPoint(0, 0);
    protected LayoutBox endPoint = null;

    protected Dag dag;

    protected LineBreaker linebreaker;

    protected LayoutBox displayLayoutBox;

    /**
     * Both this field and displayLayoutBox fall back to this box when null.
     */
    protected LayoutBox idealLayoutBox;

    /**
     * <code>AbstractLayoutBox</code> constructor, only available to subclasses.
     */
    protected AbstractLayoutBox() {
        baseline = 0;
        width = 0;
        height = 0;
        // Every box starts with the factory's breaker for 0. A null breaker turns breaking off in
        // linebreak.
        linebreaker = LineBreakerFactory.newLineBreaker(LineBreakerFactory.LB_DEFAULT);
    }

    /**
     * This sets the linebreaker used by this <code>LayoutBox</code>.
     * @param linebreaker the linebreaker used.
     */
    public void setLineBreaker(LineBreaker linebreaker) {
        this.linebreaker = linebreaker;
    }

    /**
     * Returns the linebreaker used by this <code>LayoutBox</code>.
     * @return the linebreaker used.
     */
    public LineBreaker getLineBreaker() {
        return linebreaker;
    }

    /**
     * Returns the selection data for this layout box.  The selection data
     * type has to match the selectability of this box.
     * @return the selection data for this box.
     */
    abstract public SelectionData getSelectionData();

    /**
     * Sets the selection data for this layout box.
     * @param sD the selection data sets for this box.
     */
    abstract public void setSelectionData(SelectionData sD);

    /**
     * returns the selection boxes (if any)
     */
    public List getSelectionBoxes() { return null; }

    /**
     * stores list of boxes in the formatter and sets the
     * selection data to point to this list
     */
    public void setSelectionBoxes(List list) {}


    public LayoutBox getPairEndPointBox() {
        return endPoint;
    }
    public void setPairEndPointBox(LayoutBox box) {
        endPoint = box;
    }

    /**
     * Stores a <code>String</code> which reference some data associated with
     * this <code>LayoutBox</code>.
     * @param s the <code>String</code> referencing the data item.
     */
    abstract public void setData(String s);

    /**
     * Returns the <code>String</code> which references a data item
     * associated this <code>LayoutBox</code>.
     * @return s the <code>String</code> referencing the data item.
     */
    abstract public String getData();

    /**
     * Returns true if this <code>LayoutBox</code> has children.  A leaf node in the layout
     * box tree will return <code>false</code> while a non-leaf will <code>true</code>.
     * @return <code>true</code> if this <code>LayoutBox</code> is has children,
     *         <code>false</code> if it is a leaf node in the box tree.
     */
    abstract public boolean hasChildren();

    /**
     * Returns the number of children nested in this <code>LayoutBox</code>.  Some
     * implementations may use this call to force a re-layout of the children before
     * reporting the number of children.
     * @return the number of children nested in this <code>LayoutBox</code>, or 0
     *         if this instance is a leaf node in the tree.
     */
    abstract public int numChildren();

    /**
     * Determines the index of the first child <code>LayoutBox</code> which
     * equals the parameter <code>LayoutBox</code>.  This method can be called with
     * a parameter of null.
     * @param child the <code>LayoutBox</code> whose index is to be found.
     * @return the index of the <code>LayoutBox</code> that was passed in, or -1
     *         if the child was not found or if the parameter was null.
     */
    abstract public int indexOf(LayoutBox child);

    /**
     * Returns the child <code>LayoutBox</code> at the specified index.
     * If the index is out of range (index < 0 || index >= numChildren),
     * then this method will return a null reference.
     * @param i the index of the child to return.
     * @return the child <code>LayoutBox</code> at index i, or null if i was
     *     out of range.
     */
    abstract public LayoutBox getChild(int i);

    /**
     * Add a layout box which should be rendered as a child of this layout box.  A given
     * <code>LayoutBox</code> implementation may allow a set maximum number of children, in
     * which case this method will fail to add the child if the limit has been reached.
     * @param Lbx the layout box to add as a child.
     */
    abstract public void addChild(LayoutBox Lbx);

    /**
     * Removes the child <code>LayoutBox</code> at the provided index.
     * @param i the child index to remove.
     */
    abstract public void removeChild(int i);

    /**
     * Returns an iterator on the children for this layout box.
     * Calling the remove() method on this iterator is the same as calling
     * the removeChild(i) method, where i is the last element returned in the
     * iterator.
     * @return the <code>Iterator</code> to iterate over the children of this
     *         layout box.
     */
    abstract public Iterator getChildren();

    /**
     * Applies a translation algorithm before the placement of the Layout Boxes.
     * The purpose of this is to ensure that all of the x and y coordinates are positive.
     */
    abstract public void setTheFirstOrigin();

    /**
     * Gives the origin for this <code>LayoutBox</code> the values of the given point.
     * @param o the new offset from the component origin.
     */
    public void setOrigin(LayoutPoint o) {
        setOrigin(o.getX(), o.getY());
    }

    /**
     * Gives the origin for this <code>LayoutBox</code> the new values, x and y.
     * @param x the new X offset from the component origin.
     * @param y the new Y offset from the component origin.
     */
    public void setOrigin(double x, double y) {
        // A fresh point is made each time, so a LayoutPoint returned earlier by getOrigin keeps
        // its old values.
        origin = new LayoutPoint(x,y);
    }

    /**
     * Retrieves the origin of this <code>LayoutBox</code>.
     * @return the LayoutPoint value storing the origin.
     */
    public LayoutPoint getOrigin() {
        return origin;
    }

    /**
     * This method shifts the LayoutBox origins in the tree so that they will the
     * first box will start at 2,2.
     */
    public void translateOrigin() {
        LayoutPoint origin = this.getOrigin();
        // Example: origin (5, -1) gives translation (-3, 3), moving the origin to (2, 2).
        // translateOrigin(LayoutPoint) in this class moves only this box's own origin.
        LayoutPoint translation = new LayoutPoint(2-origin.getX(), 2-origin.getY());
        translateOrigin(translation);
    }

    /**
     * Translates this <code>Layout</code> origin by the provided offset.
     */
    public void translateOrigin(LayoutPoint pt) {
        LayoutPoint origin = getOrigin();
        // Adds the offset to the current origin; for example, (1, 2) plus (0, 3) gives (1, 5).
        setOrigin(origin.getX() + pt.getX(), origin.getY() + pt.getY());
    }

    /**
     * Returns the X coordinate of the origin for this <code>LayoutBox</code>.
     * This value is used in conjunction with other data values to determine
     * the total size of this <code>LayoutBox</code>'s target in pixels, millimetres,
     * 1/72 of an inch or some other metric.
     * @return the X coordinate of the origin
     */
    public double getXorig() {return origin.getX();}

    /**
     * Returns the Y coordinate of the origin for this <code>LayoutBox</code>.
     * This value is used in conjunction with other data values to determine
     * the total size of this <code>LayoutBox</code>'s target in pixels, millimetres,
     * 1/72 of an inch or some other metric.
     * @return the Y coordinate of the origin
     */
    public double getYorig() {
        return origin.getY();
    }

    /** USE getYorig() */
    public double getAdjustedYorig() {return origin.getY();}

    /**
     * Retrieves the baseline associated with this <code>LayoutBox</code>.
     * @return the baseline, relative to the origin this <code>LayoutBox</code>.
     */
    public double getBaseline() {return baseline;}

    /**
     * Sets the baseline for this <code>LayoutBox</code>.
     * @param base the baseline, relative to the origin this <code>LayoutBox</code>.
     */
    public void setBaseline(double base) {baseline = base;}

    /**
     * Assign the height and width of this <code>LayoutBox</code> to those
     * provided in the parameter.
     * @param w the width of the <code>LayoutBox</code>'s bounding rectangle
     * @param h the height of the <code>LayoutBox</code>'s bounding rectangle
     */
    public void setSize(double w, double h) {
        width = w;
        height = h;
        sizeSet = true;
    }

    /**
     * Returns the width of the <code>LayoutBox</code>'s bounding rectangle
     * @return the <code>LayoutBox</code>'s bounding rectangle width
     */
    public double getWidth() {return width;}

    /**
     * Returns the height of the <code>LayoutBox</code>'s bounding rectangle.
     * @return the <code>LayoutBox</code>'s bounding rectangle height
     */
    public double getHeight() {return height;}

    /**
     * Returns the left side bearing,  which is the the space
     * between the layout box's origin and the layout box's bounding
     * box's origin.
     * @return left side bearing
     */
    public double getLeftSideBearing() {return lsb;}

    /**
     * Returns the right side bearing,  which is the the space
     * between the width of the this layout box's bounding box
     * and the layout box's total width.
     * @return right side bearing
     */
    public double getRightSideBearing() {return rsb;}

    /**
     * Assigns the right side bearing
     */
    public void setRightSideBearing(double bearing) { rsb = bearing; }

    /**
     * Assigns the left side bearing
     */
    public void setLeftSideBearing(double bearing) { lsb = bearing; }

    /**
     * Returns the total width, which is the smallest distance from the X
     * origin of this <code>LayoutBox</code> to the next logical display
     * of data.  This total width is equal to the bearings plus the current layout box
     * bounds width.
     * @return the total size of a logical element of this <code>LayoutBox</code>
     */
    public double getTotalWidth() {
        // Example: width 10, left bearing 1 and right bearing 2 give 13.
        return (getWidth() + getRightSideBearing() + getLeftSideBearing());
    }

    /**
     * Returns the adjusted height of the <code>LayoutBox</code>'s bounding rectangle.
     * @return the <code>LayoutBox</code>'s bounding rectangle height
     */
    public double getAdjustedHeight() {
         // Same as getHeight in this class.
         return height;
    }

    /**
     * Returns the bounding box descent adjustment, so that nested elements can
     * readjust to stay within their parent's margins.
     */
    public double getDescentAdjustment() {
        // by default, box's dont need to adjust
        return 0;
    }

    /**
     * Returns the size of this <code>LayoutBox</code> as
     * a single <code>String</code> formatted in a way
     * that suits screen display.
     * @return the <code>String</code> with value width,height.
     */
    public String getSize() {
        // Example: width 10 and height 5 give "10.0,5.0".
        return width + "," + height;
    }

    /**
     * Calculate the total space (size) required to fit a
     * <code>LayoutBox</code> and its children onto a graphics context.
     * This calculation includes any space required to separate the child
     * <code>LayoutBox</code> objects.
     *
     * This code sets the values of the width and height properties
     * of this layout box, provided that those values are not provided by design, i.e.
     * by some block types (fractions, et. c.) that require special offsets, sizes and
     * separations.  When implementing the computeSize() in such a case, one must keep
     * in mind that when this method returns, the subobjects should have been placed
     * into temporary intermediate target, so that when the resulting layout is displayed,
     * the propagated layout information is consistent.
     */
    abstract public void computeSize();


    /**
     * Determines whether the internal layout information is consistent for this
     * <code>LayoutBox</code>.  A value of false indicates that
     * it would be a good idea to recalculate the<code>LayoutBox</code> dimensions
     * and redo the layout process.
     */
    public boolean isLayoutValid() { return validLayout; }

    /**
     * Recursively invalidate all of the layout boxes controlled by this one.
     * That means forcing each box in the layout tree to re-calculate it's position
     * and size, if appropriate.
     *
     * This is useful when making significant changes to the layout to force the system
     * to pick up the new layout.
     */
    abstract public void invalidateAll();

    /**
     * Marks the layout of this space as valid or not
     * @param state the layout's validity.
     */
    public void validate( boolean state ) { validLayout = state; }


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
     * Applies the layout of this box on itself.  This involves applying the
     * layout algorithm to some set of data which has previously been configured.
     * This method allows the caller to invoke all of the layout of this box from
     * within the layout box.
     */
    abstract public void applyLayout();

    public LayoutBox getDisplayLayoutBox() {

        // Falls back to this box when no line-broken version is stored, so callers always get
        // something to draw.
        return (displayLayoutBox == null ? this : displayLayoutBox);
    }

    public void setDisplayLayoutBox(LayoutBox display) {
        this.displayLayoutBox = display;
    }

    public LayoutBox getIdealLayoutBox() {
        // Falls back to this box when it is not the broken copy of another.
        return (idealLayoutBox == null ? this : idealLayoutBox);
    }

    public void setIdealLayoutBox(LayoutBox ideal) {
        this.idealLayoutBox = ideal;
    }

    /**
     * Line-breaks this box with its own <CODE>LineBreaker</CODE> when it is
     * wider than the given width, storing the result as the display layout box.
     *
     * @param formatter the <CODE>LayoutFormatter</CODE> which controls the
     *         format of this <CODE>LayoutBox</CODE> hierarchy.
     * @param width the width available for this box.
     */
    public void linebreak(LayoutFormatter formatter, double width) {



        // Example: a requested width of 50, box width 200 and minimum 80 break at 80. A box
        // already narrow enough, or with no breaker, is never broken.
        double linebreakWidth = width;
        if (getLineBreaker() != null && linebreakWidth < getWidth()) {
            // Clamps up only: the requested width is raised to the minimum, never lowered.
            linebreakWidth = Math.max(linebreakWidth, DefaultLineBreaker.getMinimumBreakWidth(width,formatter));
            // blow away any existing display box
            if(displayLayoutBox != null)
            {
                // Discards the earlier break and re-lays this box, so the new break starts from a
                // freshly computed layout.
                displayLayoutBox = null;
                resetLayout(this);
            }
            // line break with new breakWidth
            displayLayoutBox = getLineBreaker().startLinebreak(this, formatter, linebreakWidth);
            // Links the broken box back to this one, so getIdealLayoutBox on it returns the
            // unbroken original.
            displayLayoutBox.setIdealLayoutBox(this);
        } else {
            // blow away any existing display box
            if(displayLayoutBox != null)
            {
                // When no break is needed, an earlier break is discarded so getDisplayLayoutBox
                // returns this box again.
                displayLayoutBox = null;
                resetLayout(this);
            }
        }
    }

    static void resetLayout(LayoutBox box) {
        // Invalidation comes first so applyLayout recomputes rather than keeping the old layout.
        box.invalidateAll();
        box.applyLayout();
    }

    public void setDag(Dag dag)
    {
        this.dag = dag;
    }

    public void setAllDags(Dag dag)
    {
        // Children first, then this box. Every index below numChildren must hold a box.
        for (int i = 0; i < numChildren(); i++)
        {
            getChild(i).setAllDags(dag);
        }
        setDag(dag);
    }

    public Dag getDag()
    {
        return dag;
    }

    public int[] getAncestorPath()
    {
        // No ancestor path by default.
        return null;
    }



    /**
     * Returns the name that identifies this type of layout box.
     */
    public abstract String getName();

    /**
     * Determines a <code>String</code> based representation of this <code>LayoutBox</code>
     * for diagnostic purposes.  The string representation is the result of the concatenation
     * of strings, each of which represents informational data about a value in this
     * <code>LayoutClass</code>.
     * @return the <code>String</code> <code>LayoutBox</code> instance representation
     */
    public abstract String toString();

}
