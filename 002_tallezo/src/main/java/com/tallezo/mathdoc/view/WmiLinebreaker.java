/*
 * Declares methods for adding candidate and forced line breaks at a split location in a
 * WmiSplitableView, for line-breaking a view or a composite's children from a horizontal position
 * into a WmiRowView, for line-breaking math, and for returning a WmiLinebrokenView. Every method
 * except getLineBrokenView can throw WmiNoReadAccessException.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

public interface WmiLinebreaker {

    //Public methods
    public void addLinebreakCandidate(WmiSplitableView insertAt,
        int splitLocation, int split_cnt,
        int availableWidth, int rightOuterAdjacency)
        throws WmiNoReadAccessException;
    
    public void addForcedLinebreak(WmiSplitableView insertAt,
        int splitLocation, int split_cnt,
        int availableWidth, int rightOuterAdjacency)
        throws WmiNoReadAccessException;
    
    public WmiRowView lineBreak(WmiView insertAt, int hPos)
        throws WmiNoReadAccessException;
    
    public WmiRowView lineBreakChildren(WmiCompositeView row, int hPos)
        throws WmiNoReadAccessException;
    
    public void lineBreakMath(WmiView row)
        throws WmiNoReadAccessException;
    
    public WmiLinebrokenView getLineBrokenView();

} //interface WmiLinebreaker
