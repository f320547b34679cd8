package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.List;

/**
 * DefaultTool builds the Dag for a selection inside a structure that has no tool of its own:
 * a single selected box stands for its own Dag, any other selection for the Dag of the
 * structure that holds it.
 */
public class DefaultTool extends DagBuilderTool {

    /**
     * Attempt to build the Dag tree from the given list of layout boxes. If the Dag tree cannot be built,
     * then null is returned indicating failure.
     *
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the subdiagram across which items appear.
     *
     * @return the built Dag or null if it cannot be built.
     */
    @Override
    public Dag buildDag(List items, LayoutBox root) {
        Dag result = null;
        if (items.size() == 1) {
            result = ((LayoutBox)items.get(0)).getDag();
        }
        // Climbs from the first item to the nearest box that carries a Dag.
        LayoutBox box = (items.size() > 0) ? (LayoutBox)items.get(0) : null;
        while (result == null && box != null && box != root) {
            box = BoxUtils.findParent(root, box);
            if (box != null) {
                result = box.getDag();
            }
        }
        return (result != null) ? result : super.buildDag(items, root);
    }
}
