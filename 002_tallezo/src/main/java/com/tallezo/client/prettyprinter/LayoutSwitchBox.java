package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;

/**
 * This class manages the layout decisions
 * made with respect to displaying expressions
 * as one or multiple columns.  All math is
 * delegated to the main column or alternate column.
 * The switch box uses the main column for layout
 * if the total column is less than the maximum
 * available.
 */
public class LayoutSwitchBox extends AbstractBranchLayoutBox {

    private LayoutFormatter formatter;
    private LayoutBox reference;

    private LayoutBox main;
    private LayoutBox alternate;
    private LayoutBox active;

    /**
     * Once a column is chosen, later calls return it without re-measuring until invalidateAll
     * clears this flag.
     */
    private boolean switchLock = false;
    
    public LayoutSwitchBox(LayoutFormatter formatter,
                           LayoutBox main,
                           LayoutBox alternate,
                           LayoutBox reference) {

        this.formatter = formatter;

        this.main = main;
        this.alternate = alternate;
        this.reference = reference;

        // No column is chosen until the first getChildBox call.
        this.active = null;
    }
        
    public void addLayoutAnchor(LayoutAnchor a) {}

    /**
     * Layout and sizing both reduce to choosing a column; the chosen column lays itself out.
     */
    public void applyLayout() {
        getChildBox();
    }

    /**
     * Both columns and the lock are reset, so the next access chooses again. The reference box is
     * not invalidated here.
     */
    public void invalidateAll() {
        main.invalidateAll();
        alternate.invalidateAll();
        validate(false);
        switchLock = false;
    }

    public void computeSize() {
        getChildBox();
    }

    /**
     * The box calculates its own width/height
     * based on the current column that is active.
     */
    public void setSize(double w, double h) {}

    /**
     * Size queries go through getChildBox, so the first one may lay out the reference box and a
     * column.
     */
    public double getWidth() {
        LayoutBox child = getChildBox();
        return child.getWidth();
    }

    public double getHeight() {
        LayoutBox child = getChildBox();
        return child.getHeight();
    }

    public double getBaseline() {
        LayoutBox child = getChildBox();
        return child.getBaseline();
    }

    public void setBaseline(double base) {}

    public boolean hasChildren() {
        return true;
    }

    public int numChildren() {
        return 1;
    }

    /**
     * The index is ignored; every index gives the active column.
     */
    public LayoutBox getChild(int index) {
        return getChildBox();
    }

    public double getAdjustedYorig() {
        return getYorig();
    }

    public LayoutBox getChildBox() {
        LayoutBox child = active;
        
        if (!switchLock) {

            // The reference must be laid out before its width is read.
            if (!reference.isLayoutValid()) {
                reference.applyLayout();
            }

            // For example, break width 80 and separator 2 give a limit of 78. A reference width of
            // 79 picks alternate, and 78 picks main.
            if (reference.getWidth() > (formatter.getBreakWidth() - formatter.getColumnSeparator())) {
                child = alternate;
            } 
            else {
                child = main;
            }

            if (active != child) {
                // super.numChildren is used because this class always reports 1. The single slot
                // is emptied before the new column is added.
                if (super.numChildren() > 0) {
                    removeChild(0);
                }
                addChild(child);
                
                // The new column is laid out before its size and baseline are read.
                if (!child.isLayoutValid()) {
                    child.applyLayout();
                }
                setSize(child.getWidth(), child.getHeight());
                setBaseline(child.getBaseline());

                active = child;
            }

            // Locked even when the choice did not change.
            switchLock = true;
            validate(true);
        }
        return child;
    }

    /* This box does not presently support the generation of
     * anchors.  Internal to the anchor creation uses are two
     * components whose anchors can be created by setting the 
     * anchor ids manually.
     */
    public Iterator getAnchors() {
        // Callers get null, not an empty iterator.
        return null;
    }


    /**
     * Selection data unsupported by this box.
     */
    public SelectionData getSelectionData() {
        return null;
    }

    public void setSelectionData(SelectionData selectionData) {}
        
    /**
     * Inspector display text for the box type.
     */
    public String toString() {
        return "switch-box";
    }
}
