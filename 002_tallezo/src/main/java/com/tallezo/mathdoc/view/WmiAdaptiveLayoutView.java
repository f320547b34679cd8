package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * This is a special kind of composite that is only
 * concerned with picking a "preferred" size for each of
 * its child views.  The view provides a "standard"
 * interface for picking subviews.
 */
public interface WmiAdaptiveLayoutView extends WmiView
{
    /**
     * Value for a width or height argument of getPreferredView that is to be ignored.
     */
    public static final int IGNORE_DIMENSION = -1;

    /**
     * The adaptive view types will always result in a local layout validity.
     */
    public static final int LOCAL_LAYOUT_VALIDITY = 256;

    /**
     * Picks one of the child views for the given size; setActiveView and restoreOriginalView
     * change which child is active.
     */
    public WmiView getPreferredView(int width, int height) throws WmiNoReadAccessException;

    public void setActiveView(WmiView child);

    public WmiView getActiveView();

    public void restoreOriginalView() throws WmiNoReadAccessException;
}
