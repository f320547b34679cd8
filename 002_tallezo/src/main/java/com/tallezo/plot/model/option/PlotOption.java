package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;
import com.tallezo.plot.model.PlotNode;

/**
 * An option (attribute value) of a plot node.
 */
public abstract class PlotOption implements Cloneable {

    public abstract AttributeKeyEnum getKey();

    /**
     * Whether a change of this option is an undoable edit.
     */
    public boolean isUndoable() {
        return true;
    }

    /**
     * Whether consecutive changes of this option merge into one edit.
     */
    public boolean canCoalesce() {
        return false;
    }

    /**
     * The node the option is set on: the selected node of the tree, or its root.
     */
    public PlotNode getUpdateNode(PlotNode root) {
        PlotNode selected = root.getSelectedNode();
        return selected != null ? selected : root;
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
