package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * The class WmiFixedWidthLinebreaker is a linebreaker that performs no
 * linebreaking; all of its operations do nothing.
 */
public class WmiFixedWidthLinebreaker implements WmiLinebreaker {

    @Override
    public void addLinebreakCandidate(WmiSplitableView view, int childIndex, int childStart, int childWidth, int nextWidth) throws WmiNoReadAccessException {
        // Ignore this method
    }

    @Override
    public void addForcedLinebreak(WmiSplitableView view, int childIndex, int childStart, int childWidth, int nextWidth) throws WmiNoReadAccessException {
        // Ignore this method
    }


    /**
     * Returns null for any view and width, so no row view is ever produced. Every other method
     * here ignores its input.
     */
    @Override
    public WmiRowView lineBreak(WmiView childView, int width) {
        return null;
    }

    @Override
    public void lineBreakMath(WmiView child) throws WmiNoReadAccessException {
        // Ignore this method
    }


    @Override
    public WmiLinebrokenView getLineBrokenView() {
        // Ignore this method
        return null;
    }

    @Override
    public WmiRowView lineBreakChildren(WmiCompositeView view, int firstID) throws WmiNoReadAccessException {
        // Ignore this method
        return null;
    }
}
