package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.ListDagFactory;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.List;

/**
 * ListTool is responsible for creating a list dag parse tree from the selection list.
 */
public class ListTool extends SequenceTool {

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
        // Boxes without a Dag are dropped, so this list may be shorter than items.
        List ldags = buildItemList(items, root);
        // If no item has a Dag, the result is null rather than an empty list Dag.
        if (ldags.size() > 0) {
            Dag[] terms = new Dag[1];
            // toArray fills the given one-slot array when there is exactly one Dag, and allocates
            // a larger one otherwise.
            terms = (Dag[]) ldags.toArray(terms);
            result = ListDagFactory.create(terms);  
        }
        return result;    
    }
}
