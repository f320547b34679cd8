package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;
import com.tallezo.plot.model.PlotComponentNode;

/**
 * Whether a component is selected.
 */
public class SelectedOption extends PlotOption {

    private final boolean value;
    private final PlotComponentNode node;

    /**
     * node is the selected component (or the one whose selection ends).
     */
    public SelectedOption(boolean value, PlotComponentNode node) {
        this.value = value;
        this.node = node;
    }

    public AttributeKeyEnum getKey() {
        return AttributeKeyEnum.SELECTED;
    }

    public boolean getSelected() {
        return value;
    }

    /**
     * The component the option refers to.
     */
    public PlotComponentNode get() {
        return node;
    }

    public boolean isUndoable() {
        return false;
    }
}
