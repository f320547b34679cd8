package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.SetDagFactory;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.List;

/**
 * SetTool is responsible for create a Dag tree representing a set structure from the given list of layout boxes.
 */
public class SetTool extends SequenceTool {

    /**
     * Attempt to build the Dag tree from the given list of layout boxes. If the Dag tree cannot
     * be built, then null is returned indicating failure.
     *
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the subdiagram across which items appear.
     *
     * @return the built Dag or null if it cannot be built.
     */
    @Override
    public Dag buildDag(List items, LayoutBox root){
        Dag result = null;
        // Boxes without a Dag are left out before the set is built.
        List ldags = buildItemList(items, root);
        // If nothing has a Dag, the result is null.
        if (ldags.size() > 0) {
            Dag[] terms = new Dag[1];
            terms = (Dag[]) ldags.toArray(terms);
            result = SetDagFactory.create(terms); 
        }
        return result;
    }

}
