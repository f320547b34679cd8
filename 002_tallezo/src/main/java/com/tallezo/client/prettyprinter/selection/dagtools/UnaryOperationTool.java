package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * UnaryOperationTool is responsible for creating a Dag tree structure representing a unary operation
 * from the selection list of layout boxes.
 */
public class UnaryOperationTool extends DagBuilderTool {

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
        Dag dag = null;
        // A single item never gives null here: it gives its own Dag, a name Dag, or EMPTY.
        if (items.size() == 1) {
            LayoutBox item = (LayoutBox)items.get(0);
            if (item.getDag() != null) {
                dag = item.getDag();
            } else if (item instanceof NotationLayoutBox && ((NotationLayoutBox)item).getType() == NotationLayoutBox.NB_CUSTOM && 
                    ((NotationLayoutBox)item).getData() != null) 
            {
                dag = NameDagFactory.createNameDag(((NotationLayoutBox)item).getData());                       
            } else {
                dag = DagConstants.EMPTY;
            }
        } else if (items.size() == 2) {
            LayoutBox parent = BoxUtils.findParent(root, (LayoutBox)items.get(0));
            Dag decorator =  (parent.getDag() != null) ? parent.getDag() : null;
            dag = decorator;
        }
        // Any other item count returns null.
        return dag;
    }
}
