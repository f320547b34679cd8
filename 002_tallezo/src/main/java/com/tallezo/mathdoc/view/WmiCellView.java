package com.tallezo.mathdoc.view;

/**
 * Interface for a view that supplies a break width.
 */
public interface WmiCellView {
    /**
     * Returns the width at which this view's content breaks.
     */
    public abstract int getBreakWidth();
}
