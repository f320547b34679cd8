/*
 * Boolean option under the HIGHLIGHT key; isUndoable returns false, so changing it is not recorded
 * as an undoable edit, unlike the inherited default.
 */
package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;

/**
 * Whether a component is highlighted.
 */
public class HighlightOption extends PlotOption {

    private final boolean value;

    public HighlightOption(boolean value) {
        this.value = value;
    }

    public AttributeKeyEnum getKey() {
        return AttributeKeyEnum.HIGHLIGHT;
    }

    public boolean get() {
        return value;
    }

    public boolean isUndoable() {
        return false;
    }
}
