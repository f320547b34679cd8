package com.tallezo.client.prettyprinter;

import java.util.ArrayList;

/**
 * This class provides a simple wrapper for a set of anchor points relative to another box.
 * <p>
 * For boxes to be laid out relative to a neighbour, an instance of LayoutAnchor must be specified on the
 * parent box by the use of the addLayoutAnchor(LayoutAnchor a) method.  At runtime, after the bounding box
 * information for each child box has been computed, each anchor on the parent box can be used to
 * position a box.
 * <p>
 * An anchor is defined by first specifying which box the target may be aligned with. Then a vector
 * on each of the two boxes is used to define the anchor. Notation for a vector is in the form
 * (width,height).
 * <p>
 * NOTE: The anchor can be the same vector on both boxes. In this case, the adjacent box is moved so that
 * the vectors are aligned.
 * <p>
 */
public class LayoutAnchor {
    /** Anchor layout onto the box's origin */
    public final static int ORIGIN = 1;

    /** Anchor layout onto the box's baseline */
    public final static int BASELINE = 2;

    /** Anchor layout onto the box's adjusted origin */
    public final static int ADJUSTED_ORIGIN = 3;

    /** Anchor layout onto the box's partially adjusted origin */
    public final static int PARTIALLY_ADJUSTED_ORIGIN = 4;
    
    // some commonly used vector-pairings
    public final static LayoutAnchor INLINE_01 = new LayoutAnchor(0, LayoutVector.EAST, 1, LayoutVector.WEST, BASELINE);
    /**
     * Each INLINE anchor joins the east-centre of sibling i to the west-centre of sibling i+1,
     * with y taken from the baselines.
     */
    public final static LayoutAnchor INLINE_12 = new LayoutAnchor(1, LayoutVector.EAST, 2, LayoutVector.WEST, BASELINE);
    public final static LayoutAnchor INLINE_23 = new LayoutAnchor(2, LayoutVector.EAST, 3, LayoutVector.WEST, BASELINE);

    // Aligns the elements by their baselines: BASELINE does not use the vector heights
    public final static LayoutAnchor INLINE_LOW_01 = new LayoutAnchor(0, LayoutVector.SOUTHEAST, 1, LayoutVector.SOUTHWEST, BASELINE);

    public final static LayoutAnchor OVER_01  = new LayoutAnchor(0, LayoutVector.SOUTH, 1, LayoutVector.NORTH, PARTIALLY_ADJUSTED_ORIGIN);
    public final static LayoutAnchor OVER_02  = new LayoutAnchor(0, LayoutVector.SOUTH, 2, LayoutVector.NORTH, PARTIALLY_ADJUSTED_ORIGIN);

    public final static LayoutAnchor UNDER_01 = new LayoutAnchor(0, LayoutVector.NORTH, 1, LayoutVector.SOUTH, PARTIALLY_ADJUSTED_ORIGIN);
    public final static LayoutAnchor UNDER_02 = new LayoutAnchor(0, LayoutVector.NORTH, 2, LayoutVector.SOUTH, PARTIALLY_ADJUSTED_ORIGIN);

    public final static LayoutAnchor RIGHTOF_01 = new LayoutAnchor(0, LayoutVector.WEST, 1, LayoutVector.EAST);
    public final static LayoutAnchor RIGHTOF_03 = new LayoutAnchor(0, LayoutVector.WEST, 3, LayoutVector.EAST);
    public final static LayoutAnchor RIGHTOF_12 = new LayoutAnchor(1, LayoutVector.WEST, 2, LayoutVector.EAST);
    public final static LayoutAnchor RIGHTOF_31 = new LayoutAnchor(3, LayoutVector.WEST, 1, LayoutVector.EAST);

    public final static LayoutAnchor LEFTOF_02 = new LayoutAnchor(0, LayoutVector.EAST, 2, LayoutVector.WEST);
    public final static LayoutAnchor LEFTOF_01 = new LayoutAnchor(0, LayoutVector.EAST, 1, LayoutVector.WEST);
    public final static LayoutAnchor LEFTOF_12 = new LayoutAnchor(1, LayoutVector.EAST, 2, LayoutVector.WEST);

    public final static LayoutAnchor SUPERSCRIPT_10 = new LayoutAnchor(0, LayoutVector.NORTHEAST, 1, LayoutVector.SOUTHWEST, ADJUSTED_ORIGIN);
    public final static LayoutAnchor SUPERSCRIPT_20 = new LayoutAnchor(0, LayoutVector.NORTHEAST, 2, LayoutVector.SOUTHWEST, ADJUSTED_ORIGIN);
    public final static LayoutAnchor SUPERSCRIPT_32 = new LayoutAnchor(2, LayoutVector.NORTHEAST, 3, LayoutVector.SOUTHWEST, ADJUSTED_ORIGIN);
    public final static LayoutAnchor SUBSCRIPT_10   = new LayoutAnchor(0, LayoutVector.SOUTHEAST, 1, LayoutVector.NORTHWEST, ADJUSTED_ORIGIN);

    public final static LayoutAnchor TOPLEFT_01 = new LayoutAnchor(0, LayoutVector.NORTHEAST, 1, LayoutVector.NORTHWEST);

    public final static LayoutAnchor BOTTOMRIGHT_21= new LayoutAnchor(1, LayoutVector.SOUTHEAST, 2, LayoutVector.SOUTHWEST);
    
    /** ID definition */
    private final static String category = "prettyprinter.LayoutAnchor";

    /**
     * Seeded with INLINE_01..INLINE_23, so createLeftToRightAnchor(0..2) returns those same
     * constants. Entry i always joins child i to child i+1.
     */
    private static ArrayList anchorPool = new ArrayList();    
    /**
     * Starts empty and is filled on demand by createTopToBottomAnchor.
     */
    private static ArrayList topBottomAnchorPool = new ArrayList();

    static {
        anchorPool.add(INLINE_01);
        anchorPool.add(INLINE_12);
        anchorPool.add(INLINE_23);
    }

    // The pairing between siblings
    protected LayoutVector pt1;
    protected LayoutVector pt2;
    protected int sibling1;
    protected int sibling2;

    /**
     * One of ORIGIN, BASELINE, ADJUSTED_ORIGIN or PARTIALLY_ADJUSTED_ORIGIN; it picks the y
     * formula in apply. No other value sets y.
     */
    protected int reference;

    public LayoutAnchor(int firstSibling, LayoutVector firstVector, int secondSibling, LayoutVector secondVector) {

        this.pt1 = firstVector;
        this.pt2 = secondVector;
        this.sibling1 = firstSibling;
        this.sibling2 = secondSibling;
        // The four-argument form always uses ORIGIN for vertical placement.
        this.reference = ORIGIN;
    }

    /**
     * Construct an anchor.
     */
    public LayoutAnchor(int firstSibling, LayoutVector firstVector, int secondSibling, LayoutVector secondVector, int style) {
        
        this.pt1 = firstVector;
        this.pt2 = secondVector;
        this.sibling1 = firstSibling;
        this.sibling2 = secondSibling;
        this.reference = style;
    }

    /**
     * Create an anchor that connects the top of the
     * current sibling to the bottom of the next sibling.
     */
    public static LayoutAnchor createTopToBottomAnchor(int firstIndex) {

        LayoutAnchor a = null;

        // The same instance is returned on every call for a given index, so it is shared by every
        // box that uses it.
        if (firstIndex < topBottomAnchorPool.size()) {
            a = (LayoutAnchor)topBottomAnchorPool.get(firstIndex);
        } 
        else {
            // the pool is indexed by the first sibling, so fill any gap up to firstIndex
            while (topBottomAnchorPool.size() <= firstIndex) {
                int index = topBottomAnchorPool.size();
                // SOUTHWEST has height 1.0 and NORTHWEST 0.0, so under ORIGIN the sibling goes at
                // child y + child height with left edges aligned. For example, child y 4 and
                // height 10 gives sibling y 14.
                topBottomAnchorPool.add(new LayoutAnchor(index, LayoutVector.SOUTHWEST, index+1, LayoutVector.NORTHWEST));
            }
            a = (LayoutAnchor)topBottomAnchorPool.get(firstIndex);
        }

        return a;
    }

    /**
     * Create an anchor for the current sibling to the next sibling.
     */
    public static LayoutAnchor createLeftToRightAnchor(int firstIndex) {

        LayoutAnchor a = null;

        if (firstIndex < anchorPool.size()) {
            a = (LayoutAnchor)anchorPool.get(firstIndex);
        } 
        else {
            // the pool is indexed by the first sibling, so fill any gap up to firstIndex
            while (anchorPool.size() <= firstIndex) {
                int index = anchorPool.size();
                // Same shape as the INLINE constants, so entries built here match the seeded ones.
                anchorPool.add(new LayoutAnchor(index, LayoutVector.EAST, index+1, LayoutVector.WEST, BASELINE));
            }
            a = (LayoutAnchor)anchorPool.get(firstIndex);
        }

        return a;
    }

    /**
     * Add a listing of left to right anchors from start to end of the
     * specified layout box.
     */
    public static void anchorLeftToRight(LayoutBox target, int from, int to) {

        // Throws on an empty range (from >= to) or when to is not below the child count.
        if (from >= to || to >= target.numChildren()) {
            throw new IndexOutOfBoundsException("Problem creating left to right anchors from " + 
                                                from + 
                                                " to " +
                                                to + 
                                                " for a box with " + 
                                                target.numChildren() + 
                                                " children.");
        }

        // Adds to - from anchors; anchor i joins child i to child i+1.
        for (int i = from; i < to; i++) {
            target.addLayoutAnchor(createLeftToRightAnchor(i));
        }
    }

    public String toString() {

        // Both vectors must be non-null here.
        String result = "Sibling : " + sibling1 + " " + pt1.toString() + "Relative: " + sibling2 + " " + pt2.toString();
        
        return result;
    }

    public LayoutVector getFirstVector() {
        return pt1;
    }

    public LayoutVector getSecondVector() {
        return pt2;
    }

    public int getFirstSibling() {
        return sibling1;
    }

    public int getSecondSibling() {
        return sibling2;
    }

    public void apply(LayoutBox box) {

        // The first sibling must already have its origin and size, since only the second sibling
        // is moved.
        LayoutBox child = box.getChild(getFirstSibling());
        LayoutBox sibling = box.getChild(getSecondSibling());

        LayoutVector first = getFirstVector();
        LayoutVector second = getSecondVector();
        
        double x = 0.0;
        double y = 0.0;
        double dy = 0.0;

        // For example, child x 5 and width 10 with EAST (1.0) on the first and WEST (0.0) on the
        // second gives x = 5 + 10 - 0 = 15.
        x = child.getXorig() + first.getWidth() * child.getWidth() - second.getWidth() * sibling.getWidth();

        switch (reference) {

            case ORIGIN:
                y = child.getYorig() + first.getHeight() * child.getHeight() - second.getHeight() * sibling.getHeight();
                break;

            case BASELINE:
                // Vector heights are not used here; only the two baselines decide y. For example,
                // child y 0, child baseline 8 and sibling baseline 5 give y 3.
                y = child.getYorig() + child.getBaseline() - sibling.getBaseline();
                break;

            case ADJUSTED_ORIGIN:
                // dy is how far the child's real y sits from its adjusted y. It is taken off the
                // sibling's adjusted height so the sibling keeps the same offset.
                dy = child.getYorig() - child.getAdjustedYorig();
                y = child.getAdjustedYorig() + first.getHeight() * child.getAdjustedHeight() - second.getHeight() * (sibling.getAdjustedHeight() - dy);
                break;

            case PARTIALLY_ADJUSTED_ORIGIN:
                // The logic here is simply the yorig of
                // the box as it is being placed in the 
                // parent box (not the yorig of the overall
                // row or column).

                dy = child.getYorig() - child.getAdjustedYorig();
                // Differs from ADJUSTED_ORIGIN only in using the child's plain height, not its
                // adjusted height, for the first term.
                y = child.getAdjustedYorig() + first.getHeight() * child.getHeight() - second.getHeight() * (sibling.getAdjustedHeight() - dy);
                
                break;
        }
        sibling.setOrigin(x, y);
    }
}
