package com.tallezo.mathdoc.view;

/**
 * Looks up kerning and vertical spacing for a row child. Every method returns 0 when the index is
 * out of range or the child is not WmiAdjustableTextBounds, so callers can pass neighbour indices
 * such as -1 or the child count.
 */
public class WmiTextAdjustmentUtils
{
    public static int computePreKernAdjustment(WmiCompositeView row, int childIndex)
    {
        WmiAdjustableTextBounds childTB = getChild(row, childIndex);
        return (childTB != null) ? childTB.computePreKernAdjustment() : 0;
    }
    
    public static int computePostKernAdjustment(WmiCompositeView row, int childIndex)
    {
        WmiAdjustableTextBounds childTB = getChild(row, childIndex);
        return (childTB != null) ? childTB.computePostKernAdjustment() : 0;
    }
    
    public static int computeSpaceAbove(WmiCompositeView row, int childIndex)
    {
        WmiAdjustableTextBounds childTB = getChild(row, childIndex);
        return (childTB != null) ? childTB.computeSpaceAbove() : 0;
    }
    
    public static int computeSpaceBelow(WmiCompositeView row, int childIndex)
    {
        WmiAdjustableTextBounds childTB = getChild(row, childIndex);
        return (childTB != null) ? childTB.computeSpaceBelow() : 0;
    }
    
    /**
     * Get the child of a row view
     * 
     * @param row The row view
     * @param childIndex The index of the child to retrieve
     * @return The TextBounds object, or <code>null</code> if there is no child,
     *         or if the child does not represent a text object
     */
    private static WmiAdjustableTextBounds getChild(WmiCompositeView row, int childIndex)
    {
        WmiAdjustableTextBounds tb = null;
        
        if (childIndex >= 0 && childIndex < row.getChildCount()) {
            WmiView child = row.getChild(childIndex);
            if (child instanceof WmiAdjustableTextBounds) {
                tb = (WmiAdjustableTextBounds)child;
            }
        }
        
        return tb;
    }
}
