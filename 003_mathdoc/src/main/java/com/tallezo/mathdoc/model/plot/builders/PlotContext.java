package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.mathdoc.model.plot.PlotAttributeSet;

import java.util.ArrayList;

/**
 * The state of a plot being built: its dimension and the stack of attributes that the options
 * of the enclosing plot structures give.
 */
public class PlotContext {

    private final int dimension;
    private final ArrayList<PlotAttributeSet> attributes = new ArrayList<PlotAttributeSet>();

    public PlotContext(int dimension) {
        this.dimension = dimension;
    }

    /**
     * 2 or 3.
     */
    public int getDimension() {
        return dimension;
    }

    public void pushAttributes(PlotAttributeSet set) {
        attributes.add(set);
    }

    public PlotAttributeSet popAttributes() {
        return attributes.isEmpty() ? null : attributes.remove(attributes.size() - 1);
    }

    /**
     * The attributes in force: the innermost set, or null.
     */
    public PlotAttributeSet getAttributes() {
        return attributes.isEmpty() ? null : attributes.get(attributes.size() - 1);
    }
}
