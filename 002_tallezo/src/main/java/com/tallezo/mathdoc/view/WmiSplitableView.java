package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * Common interface for views that can be split into fragments by the line breaker.
 */

public interface WmiSplitableView extends WmiView {


    /**
     * Obtains all valid break points for the view.
     * @param lineBreaker Object that will receive the break points
     * @param extraWidth Additional width to take into account when laying out
     *                   this view on a line
     */
    public void extractValidBreakpoints(WmiLinebreaker lineBreaker, int extraWidth) throws WmiNoReadAccessException;

    /**
     * Variant that also receives baseView and an offset adjustment. WmiSplitableInlineView ignores
     * all arguments of both forms.
     */
    public void extractValidBreakpoints(WmiLinebreaker breaker, int extraWidth,
                                        WmiSplitableView baseView, int offsetAdjustment) throws WmiNoReadAccessException;

    /**
     * Create and return a copy of a segment of this view. This method should generally be called on
     * the result of getAggregateLeaf() method.
     * @param from Start of substring
     * @param to End of substring
     * @return A new view representing the specified subset of this view
     */
    public WmiView createViewFragment(int from, int to) throws WmiNoReadAccessException;
    /**
     * Single-bound form of createViewFragment. WmiSplitableInlineView returns null from both
     * forms.
     */
    public WmiView createViewFragment(int from) throws WmiNoReadAccessException;

    /**
     * Get the length of this view. This method can only be called when this view's document
     * has at least read access
     * @return The length of this view
     */
    public int getLength() throws WmiNoReadAccessException;

}
