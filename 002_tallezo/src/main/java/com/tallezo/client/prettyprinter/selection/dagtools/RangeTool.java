package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * RangeTool is responsible for creating a Dag parse tree representing a range structure from the given 
 * selection list of layout boxes.
 */
public class RangeTool extends DagBuilderTool {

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
        
        // A single item gives its own Dag or, for a type-174 box with data, a name Dag. Otherwise
        // the result is null.
        if (items.size() == 1) {
            LayoutBox item = (LayoutBox)items.get(0);
            if (item.getDag() != null) {
                result = item.getDag();
            } else if (item instanceof NotationLayoutBox) {
                if (((NotationLayoutBox)item).getType() == NotationLayoutBox.NB_CUSTOM && 
                    ((NotationLayoutBox)item).getData() != null) 
                {
                    result = NameDagFactory.createNameDag(((NotationLayoutBox)item).getData());                       
                }
            }
        } else if (items.size() == 3) { 
            LayoutBox parent = BoxUtils.findParent(root, (LayoutBox)items.get(0));
            Dag decorator =  (parent.getDag() != null) ? parent.getDag() : null;
            result = decorator;
        }
        // Two items, or more than three, return null.
        return result;
    }
}
