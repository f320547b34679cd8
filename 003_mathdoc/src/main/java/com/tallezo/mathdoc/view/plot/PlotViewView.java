package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.view.WmiCompositeView;

/**
 * A view (coordinate range) drawn on a plot canvas.
 */
public interface PlotViewView extends PlotView, WmiCompositeView {

    /**
     * The index of this view on its canvas.
     */
    public int getViewNumber();
}
