package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.template.IntegralTemplate;

/**
 * The ResizableNotationBox is a notation layout box with attached logic that
 * calculates the height of the box. Examples of notation layout boxes that
 * can be resized are open/close parentheses, parentheses, braces, brackets,
 * etc. The second constraint box is optional. If provided it is used in the
 * final size calculation.
 */

public class ResizableNotationBox extends InlineLayoutBox {

    /**
     * HEIGHT_SUM_CONSTRAINT adds the heights of both constraint boxes, e.g. 12 + 8 sizes the box
     * to 20; both boxes must be non-null.
     */
    public static final int HEIGHT_CONSTRAINT = 0;
    public static final int WIDTH_CONSTRAINT = 1;
    public static final int HEIGHT_WIDTH_CONSTRAINT = 2;
    public static final int HEIGHT_SUM_CONSTRAINT = 3;
    public static final int NULL_CONSTRAINT = 4; // Constraint boxes are not used for sizing
    public static final int NESTED_INTEGRAL_CONSTRAINT = 5;
    public static int counter = 0;

    protected LayoutFormatter formatter;
    protected NotationLayoutBox box;
    protected int constraintType;
    protected LayoutBox constraint1;
    protected LayoutBox constraint2;
    protected boolean adjustBaseline;
    protected boolean singleHeight;
    protected double baselineFF;     // baseline "fudge factor"

    public ResizableNotationBox(LayoutFormatter formatter, int boxType, int constraintType,
                                LayoutBox constraint) {
        this(formatter, boxType, constraintType, constraint, null);
    }

    public ResizableNotationBox(LayoutFormatter formatter, int boxType, int constraintType,
                                LayoutBox constraint1, LayoutBox constraint2) {
        // The notation box is always child 0; the pair end point, selection and resize accessors
        // rely on that position.
        this.box = NotationLayoutBox.createNotationBox(formatter, boxType);
        this.addChild(this.box);
        this.formatter = formatter;
        this.constraintType = constraintType;
        this.constraint1 = constraint1;
        this.constraint2 = constraint2;
        this.baselineFF = 0.0;
    }

    /**
     * If this object isn't going to be adjusted prior to formatting, call this method
     * and pass in a boolean value of true. This will allow for adjustment of the
     * baseline after formatting is complete. The default value is false.
     *
     * @param state --- true if this object needs a baseline adjustment after formatting
     *                  otherwise false. The default value is false.
     */
    public void setBaselineAdjustment(boolean state) {
        this.adjustBaseline = state;
    }

    /**
     * Only this box is marked invalid; the constraint boxes keep their own layout state.
     */
    public void invalidateAll() {
        this.validLayout = false;
    }

    /**
     * This method is a short cut to the receivers getChild(0).getPairEndPointBox() method.
     *
     * @return - the pair end point box of the child at index 0.
     */
    public LayoutBox getPairEndPointBox() {
        return this.getChild(0).getPairEndPointBox();
    }

    /**
     * Set's the end point box for the child at index 0.
     *
     * @param box - the pair end point box for the child at index 0.
     */
    public void setPairEndPointBox(LayoutBox box) {
        this.getChild(0).setPairEndPointBox(box);
    }

    /**
     * Recomputes the size of the notation/bracket box.
     */
    public void computeSize() {

        double height1 = 0.0;
        double height2 = 0.0;
        double width1 = 0.0;
        double width2 = 0.0;

        switch (constraintType) {
            case HEIGHT_CONSTRAINT:
                // constraint1 is required here; a non-null constraint2 selects the two-value
                // resize instead.
                height1 = constraint1.getHeight();

                if (constraint2 == null) {
                    this.formatter.resizeNotationBox(this.box, height1);
                } else {
                    height2 = constraint2.getHeight();
                    this.formatter.resizeNotationBox(this.box, height1, height2);
                }
                if (this.adjustBaseline) {
                    this.setBaseline(this.box.getBaseline());
                }
                break;
            case WIDTH_CONSTRAINT:
                width1 = constraint1.getWidth();
                if (constraint2 == null) {
                    this.formatter.resizeNotationBox(this.box, width1);
                } else {
                    width2 = constraint2.getWidth();
                    this.formatter.resizeNotationBox(this.box, width1, width2);
                }
                if (this.adjustBaseline) {
                    this.setBaseline(this.box.getBaseline());
                }
                break;
            // Width comes from constraint1 and height from constraint2, so this type needs both
            // constraint boxes non-null.
            case HEIGHT_WIDTH_CONSTRAINT:
                width1 = constraint1.getWidth();
                height1 = constraint2.getHeight();

                this.formatter.resizeNotationBox(this.box, width1, height1);
                if (this.adjustBaseline) {
                    this.setBaseline(this.box.getBaseline());
                }
                break;

            case HEIGHT_SUM_CONSTRAINT:
                height1 = constraint1.getHeight() + constraint2.getHeight();
                this.formatter.resizeNotationBox(this.box, height1);
                break;

            case NULL_CONSTRAINT:
                this.formatter.resizeNotationBox(this.box);
                if (this.adjustBaseline) {
                    this.setBaseline(this.box.getBaseline());
                }
                break;

            case NESTED_INTEGRAL_CONSTRAINT:
                height1 = 10;
                LayoutBox integral = IntegralTemplate.findLastConsecutiveIntegralBox(this.constraint1);
                // The height is taken from the third child of the integral's first child.
                LayoutBox hsource = integral.getChild(0).getChild(2);
                height1 = hsource.getHeight();
                this.formatter.resizeNotationBox(this.box, height1);
                if (this.adjustBaseline) {
                    this.setBaseline(this.box.getBaseline());
                }
                break;
        }
        // This box takes the resized notation box's size, so its width and height always match
        // child 0 after a resize.
        this.setSize(this.box.getWidth(), this.box.getHeight());
        // Both boxes are marked valid, so applyLayout skips recomputing until invalidateAll is
        // called.
        this.box.validate(true);
        this.validate(true);
    }

    public void applyLayout() {

        if (!this.isLayoutValid()) {
            this.setOrigin(0.0, 0.0);
            // Constraint boxes are laid out before computeSize because their width and height feed
            // the resize; stale sizes would give a wrong bracket.
            if ((constraint1 != null) && (!constraint1.isLayoutValid())) {
                constraint1.applyLayout();
            }
            if ((constraint2 != null) && (!constraint2.isLayoutValid())) {
                constraint2.applyLayout();
            }
            this.computeSize();
        }
    }

    /**
     * The selection data is passed down so the notation box shares this box's selection state.
     */
    public void setSelectionData(SelectionData sd) {
        super.setSelectionData(sd);
        if (this.getChild(0) != null) {
            this.getChild(0).setSelectionData(sd);
        }
    }

    /**
     * Set the baseline fudge factor.
     */
    public void setBaselineFudgeFactor(double ff) {
        this.baselineFF = ff;
    }

    /**
     * Set the baseline
     */
    public void setBaseline(double baseline) {
        this.baseline = baseline;
    }

    public NotationLayoutBox getBox() {
        return box;
    }

    public LayoutFormatter getFormatter() {
        return formatter;
    }

    public LayoutBox getConstraint1() {
        return constraint1;
    }

    public int getType() {
        return box.getType();
    }

    public void setBoxBaseline(double baseline) {
        this.box.setBaseline(baseline);
    }

    // Currently, used for BracketLayoutBox only. Don't do anything for other notation boxes.
    public boolean getResize() {
        boolean b = false;
        if (this.box instanceof BracketLayoutBox) {
            b = ((BracketLayoutBox) this.box).getResize();
        }
        return b;
    }

    public void setResize(boolean b) {
        if (this.box instanceof BracketLayoutBox) {
            ((BracketLayoutBox) this.box).setResize(b);
        }
    }
}
