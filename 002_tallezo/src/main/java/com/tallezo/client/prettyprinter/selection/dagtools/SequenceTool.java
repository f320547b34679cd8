package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.ExpseqDagFactory;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;

import java.util.LinkedList;
import java.util.List;

/**
 * SequenceTool is responsible for creating a sequence dag parse tree from the selection list.
 */
public class SequenceTool extends DagBuilderTool {

    /**
     * For each layout box that has a dag associated with it, add the dag to a list.
     * 
     * @param items selection list of layout boxes
     * @param root subdiagram across which items appear.
     * 
     * @return a list of Dag objects from the selection list, one for each layout box 
     * that has one.
     */
    protected List buildItemList(List items, LayoutBox root) {
        // The list keeps selection order, and boxes with a null Dag are skipped. For example, five
        // boxes of which three have Dags give three entries.
        List ldags = new LinkedList();
      
        for (int i = 0; i < items.size(); i++) {
            LayoutBox item = (LayoutBox)items.get(i);
            LayoutBox parent = BoxUtils.findParent(root, item);
            parent.getSelectionData(); 
            if (item.getDag() != null) {
                ldags.add(item.getDag());
            }
        }
        
        return ldags;        
    }
    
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
        
        List ldags = buildItemList(items, root);
        // A selection with no Dags gives null, not an empty sequence.
        if (ldags.size() > 0) {
            Dag[] terms = new Dag[1];
            // The one-slot array is reused for a single Dag. For more Dags, toArray returns a new,
            // larger array.
            terms = (Dag[]) ldags.toArray(terms);
            result = ExpseqDagFactory.createExpseqDag(terms);  
        }
        return result;    
    }

}
