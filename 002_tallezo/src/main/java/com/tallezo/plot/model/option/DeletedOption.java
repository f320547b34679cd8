/*
 * Boolean option under the DELETED key; when true, PlotManager leaves the component out of
 * getVisibleComponents and toDag, and its changes count as undoable edits.
 */
package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;

/**
 * Whether a component is deleted.
 */
public class DeletedOption extends PlotOption {

    private final boolean value;

    public DeletedOption(boolean value) {
        this.value = value;
    }

    public AttributeKeyEnum getKey() {
        return AttributeKeyEnum.DELETED;
    }

    public boolean get() {
        return value;
    }

    public boolean isUndoable() {
        return true;
    }
}
