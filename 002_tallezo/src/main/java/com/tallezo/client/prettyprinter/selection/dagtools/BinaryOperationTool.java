package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.AbstractBinopDagFactory;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * BinaryOperationTool is responsible for building any arbitrary Dag tree representing binary operation from the 
 * provided list of layout boxes.
 */
public class BinaryOperationTool extends DagBuilderTool {

    /**
     * Attempt to build an algebraic type Dag tree from the given list of layout boxes. If the Dag tree cannot 
     * be built, then null is returned indicating failure.
     * 
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the subdiagram across which items appear.
     * 
     * @return the built Dag or null if it cannot be built.
     */
    @Override
    public Dag buildDag(List items, LayoutBox root) {
        // Every path that cannot build a Dag leaves this null, and null is what the caller gets
        // back.
        Dag dag = null;
        // This removes a leading notation box of any type except 174. It changes the caller's
        // list, not a copy.
        if (items.size() >0 && items.get(0) instanceof NotationLayoutBox && ((NotationLayoutBox)items.get(0)).getType() != NotationLayoutBox.NB_CUSTOM) {
            items.remove(0);
        }
        // The same trim is applied at the end, so at most one box is removed from each side.
        if (items.size() >0 && items.get(items.size() -1) instanceof NotationLayoutBox && ((NotationLayoutBox)items.get(items.size()-1)).getType() != NotationLayoutBox.NB_CUSTOM) {
            items.remove(items.size()-1);
        }
        // A single remaining item is passed through: its own Dag if it has one, otherwise a name
        // Dag if it is a type-174 box with data.
        if (items.size() == 1) {
            LayoutBox item = (LayoutBox)items.get(0);
            if (item.getDag() != null) {
                dag = item.getDag();
            } else if (item instanceof NotationLayoutBox) {
                if (((NotationLayoutBox)item).getType() == NotationLayoutBox.NB_CUSTOM &&  ((NotationLayoutBox)item).getData() != null) {
                    dag = NameDagFactory.createNameDag(((NotationLayoutBox)item).getData());
                }
            }
        } else if (items.size() == 3) {
            LayoutBox first = (LayoutBox)items.get(0);
            LayoutBox second = (LayoutBox)items.get(2);
            Dag firstDag = first.getDag();
            Dag secondDag = second.getDag();

            if (firstDag == null && first instanceof NotationLayoutBox && ((NotationLayoutBox)first).getType() == NotationLayoutBox.NB_CUSTOM &&  ((NotationLayoutBox)first).getData() != null) {
                firstDag = NameDagFactory.createNameDag(((NotationLayoutBox)first).getData());
            }
            if (secondDag ==  null && second instanceof NotationLayoutBox && ((NotationLayoutBox)second).getType() == NotationLayoutBox.NB_CUSTOM &&  ((NotationLayoutBox)second).getData() != null) {
                secondDag = NameDagFactory.createNameDag(((NotationLayoutBox)second).getData());
            }
            // Both operands must resolve, or the result stays null.
            if (firstDag != null && secondDag != null) {
                LayoutBox parent = BoxUtils.findParent(root, (LayoutBox)items.get(0));
                // The operator type is the type of the parent's Dag. -1 marks a parent with no
                // Dag, and in that case nothing is built.
                int type = -1;
                if (parent.getDag() != null) {
                    type = parent.getDag().getType();
                }
                if (type != -1) {
                    dag = AbstractBinopDagFactory.create(type, firstDag, secondDag);
                }
            } 
        }
        return dag;
    }
}
