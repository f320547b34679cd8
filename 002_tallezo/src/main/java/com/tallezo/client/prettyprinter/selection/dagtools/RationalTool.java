package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagConstants;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * RationalTool is responsible for creating a Dag tree representing a rational value from 
 * the provided list of layout boxes.
 */
public class RationalTool extends DagBuilderTool {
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
        // With a single item, the fallback is DagConstants.EMPTY rather than null. So this branch
        // never returns null.
        if (items.size() == 1) {
            LayoutBox item = (LayoutBox)items.get(0);
            if (item.getDag() != null) {
                result = item.getDag();
            } else if (item instanceof NotationLayoutBox && ((NotationLayoutBox)item).getType() == NotationLayoutBox.NB_CUSTOM && 
                    ((NotationLayoutBox)item).getData() != null) 
            {
                result = NameDagFactory.createNameDag(((NotationLayoutBox)item).getData());                       
            } else {
                result = DagConstants.EMPTY;
            }
        } else if (items.size() == 2) {
            LayoutBox first = (LayoutBox)items.get(0);
            LayoutBox second = (LayoutBox)items.get(1);
            // The first item is checked for type 98 before the second, so if both are type 98 the
            // second item is the one used.
            if (first instanceof NotationLayoutBox && ((NotationLayoutBox)first).getType() == NotationLayoutBox.NB_VSOLIDUS) {
                if (second.getDag() != null) {
                    result = second.getDag();
                } else if (second instanceof NotationLayoutBox) {
                    if (((NotationLayoutBox)second).getType() == NotationLayoutBox.NB_CUSTOM && 
                        ((NotationLayoutBox)second).getData() != null) 
                    {
                        result = NameDagFactory.createNameDag(((NotationLayoutBox)second).getData());                       
                    }
                
                }
            } else if (second instanceof NotationLayoutBox && ((NotationLayoutBox)second).getType() == NotationLayoutBox.NB_VSOLIDUS) {
                if (first.getDag() != null) {
                    result = first.getDag();
                } else if (first instanceof NotationLayoutBox) {
                    if (((NotationLayoutBox)first).getType() == NotationLayoutBox.NB_CUSTOM && 
                        ((NotationLayoutBox)first).getData() != null) 
                    {
                        result = NameDagFactory.createNameDag(((NotationLayoutBox)first).getData());                   
                    }
                }
            }
        } else if (items.size() == 3) {
            LayoutBox parent = BoxUtils.findParent(root, (LayoutBox)items.get(0));
            Dag decorator =  (parent.getDag() != null) ? parent.getDag() : null;
            result = decorator;
        }
        // Item counts other than 1, 2 or 3 return null.
        return result;    
    }
}
