package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;

/**
 * A node of a plot tree.
 */
public interface PlotModel extends WmiCompositeModel {

    /**
     * The 2-D plot at the top of the tree this node belongs to, or null.
     */
    public Plot2DModel findPlotModel() throws WmiNoReadAccessException;

    /**
     * Sets the attribute on this node and on every node below it that inherits it.
     */
    public void addAttributeAndPropagate(InheritedAttributeKey key, Object value)
        throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Sets each keys[i] to values[i] as addAttributeAndPropagate does.
     */
    public void addAttributesAndPropagate(InheritedAttributeKey[] keys, Object[] values)
        throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Sets the attribute on this node and marks it, through the key, inherited or this node's own;
     * an inherited value (the gridline dialog's Use axis color) also goes to the inheriting nodes
     * below it.
     */
    public void addAttributeExplicitly(InheritedAttributeKey key, Object value, boolean inherited)
        throws WmiNoWriteAccessException;
}
