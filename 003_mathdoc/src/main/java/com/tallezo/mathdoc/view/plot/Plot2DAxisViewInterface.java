package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.view.WmiCompositeView;

/**
 * A view that draws an axis of a 2-D plot.
 */
public interface Plot2DAxisViewInterface extends PlotView, WmiCompositeView {
}
