package com.tallezo.plot.model;

import com.tallezo.plot.AttributeKeyEnum;
import com.tallezo.plot.model.option.PlotOption;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Observable;

/**
 * A node of a plot's data tree with its options; an option not set on a node is looked up on
 * its parents. Observers hear of every option change.
 */
public class PlotNode extends Observable {

    private PlotNode parent;
    private final List<PlotNode> children = new ArrayList<PlotNode>();
    private final EnumMap<AttributeKeyEnum, PlotOption> attributes = new EnumMap<AttributeKeyEnum, PlotOption>(AttributeKeyEnum.class);

    public PlotNode getParent() {
        return parent;
    }

    public void addChild(PlotNode child) {
        child.parent = this;
        children.add(child);
    }

    public void removeChild(PlotNode child) {
        children.remove(child);
        child.parent = null;
    }

    public List<PlotNode> getChildren() {
        return children;
    }

    public void setAttribute(AttributeKeyEnum key, PlotOption option) {
        if (option == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, option);
        }
    }

    /**
     * The option of the node, or of its nearest parent that has one, or null.
     */
    public PlotOption findAttribute(AttributeKeyEnum key) {
        for (PlotNode node = this; node != null; node = node.parent) {
            PlotOption option = node.attributes.get(key);
            if (option != null) {
                return option;
            }
        }
        return null;
    }

    /**
     * The selected node below (or at) this node, or null.
     */
    public PlotNode getSelectedNode() {
        PlotOption selected = attributes.get(AttributeKeyEnum.SELECTED);
        if (selected instanceof com.tallezo.plot.model.option.SelectedOption
            && ((com.tallezo.plot.model.option.SelectedOption) selected).getSelected()) {
            return this;
        }
        for (PlotNode child : children) {
            PlotNode found = child.getSelectedNode();
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public void setChanged() {
        super.setChanged();
    }

    /**
     * Tells the observers of this node and of its parents.
     */
    public void notifyObservers(Object arg) {
        super.notifyObservers(arg);
        if (parent != null) {
            parent.setChanged();
            parent.notifyObservers(arg);
        }
    }
}
