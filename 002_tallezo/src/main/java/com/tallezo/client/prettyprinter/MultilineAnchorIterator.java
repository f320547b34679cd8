/*
 * Yields one anchor for each pair of adjacent children, joining the southwest corner of one child
 * to the northwest corner of the next, so the lines stack downward; it is built from a child
 * count.
 */
package com.tallezo.client.prettyprinter;

import java.util.Iterator;

/**
 * This is used by MultilineTextLayoutBox  
 *
 */
class MultilineAnchorIterator implements Iterator {
    
    int currIndex;
    int numAnchors;
    
    MultilineAnchorIterator(int i){
        currIndex=0;     
        // With 3 children this gives 2 anchors, (0,1) and (1,2); a count of 0 or 1 gives none.
        numAnchors = i - 1;

   
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#hasNext()
     */
    public boolean hasNext() {
        if (currIndex < numAnchors){
            return true;
        }else {
            return false;
        }
    }

    /* (non-Javadoc)
     * @see java.util.Iterator#next()
     */
    public Object next() {
        currIndex ++;
        return new LayoutAnchor(currIndex -1,LayoutVector.SOUTHWEST, 
                                currIndex, LayoutVector.NORTHWEST);
    }

    public void remove() {
    }
    
    
}
