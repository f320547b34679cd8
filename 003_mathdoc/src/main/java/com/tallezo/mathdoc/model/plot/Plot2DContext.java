package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.model.plot.builders.PlotContext;

/**
 * The context in which a 2-D plot is built.
 */
public class Plot2DContext extends PlotContext {

    public Plot2DContext() {
        super(2);
    }
}
