/*
 * Lays out its children in a single horizontal row, placing each one after its predecessor and
 * shifting it vertically so their baselines line up. Child boxes that have their own children and
 * an invalid layout are laid out first, so their width and baseline are current before being read.
 * Default selection data lives in one static field shared by every instance.
 */
package com.tallezo.client.prettyprinter;

import com.tallezo.client.prettyprinter.selection.SelectionData;

import java.util.Iterator;

public class InlineLayoutBox extends AbstractBranchLayoutBox {

    public static SelectionData sd = null;

    public InlineLayoutBox() {
        super();
        name = "";
        children = new LayoutBox[0];
    }
    
    /**
     * Constructor that allows the setting
     * of a tag for the layout box.  Mainly
     * used for debugging purposes.
     */
    public InlineLayoutBox(String name) {

        this();
        this.name = name;
    }
    
    /**
     * Constructor
     */
    public InlineLayoutBox(int expectedChildren) {

        super();
        name = "";
        children = new LayoutBox[expectedChildren+1];
    }

    /**
     * Constructor that allows the setting
     * of a tag for the layout box.  Mainly
     * used for debugging purposes.
     */
    public InlineLayoutBox(String name, int expectedChildren) {

        this(expectedChildren);
        this.name = name;
    }

    @Override
    public void setDefaultSelectionData(SelectionData defaultSD) {
        sd = defaultSD;
    }

    @Override
    public SelectionData getDefaultSelectionData() {
        return sd;
    }

    public Iterator getAnchors() {

        return new InlineAnchorIterator(numChildren());
    }

    /**
     * Custom layout anchors are not used by this box.
     */

    public void addLayoutAnchor(LayoutAnchor a) {}

    public void applyLayout() {
        
        if (isLayoutValid()) {
            return;
        }

        double newXorig = 0.0;
        double newYorig = 0.0;
        
        setOrigin(0.0, 0.0);

        if (hasChildren()) {
            if (getChild(0) != null) {
                LayoutBox firstChild = getChild(0);
                firstChild.setOrigin(0.0, 0.0);
                if (firstChild.hasChildren() && !firstChild.isLayoutValid()) {
                    firstChild.applyLayout();
                }
            }
            
            LayoutBox prev;
            // Starts at 1 because each step reads the previous child, which was placed in the
            // prior step or in the block above.
            for (int i = 1; i < numChildren(); i++) {
                prev = getChild(i-1);
                LayoutBox child = getChild(i);
                
                if (child.hasChildren() && !child.isLayoutValid()) {
                    child.applyLayout();
                }

                // Example: prev at x 10 with width 20 and right bearing 1, and a child with left
                // bearing 2, gives x = 10 + 1 + 2 + 20 = 33.
                newXorig = prev.getXorig() + prev.getRightSideBearing() + child.getLeftSideBearing() + prev.getWidth();
                // Example: prev at y 5 with baseline 8, and a child with baseline 6, gives y = 7,
                // so both baselines sit at 13.
                newYorig = prev.getYorig() + (prev.getBaseline() - child.getBaseline());
                
                child.setOrigin(newXorig, newYorig);
            }
            // Runs only after every child has its origin.
            computeSize();
        }
    }
}
