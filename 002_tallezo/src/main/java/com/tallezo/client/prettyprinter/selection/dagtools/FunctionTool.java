package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.prettyprinter.BoxUtils;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * FunctionTool is responsible for creating a function dag parse tree from the
 * selection list.
 */
public class FunctionTool extends DagBuilderTool {

    /**
     * Attempt to build the Dag tree from the given list of layout boxes. If the
     * Dag tree cannot be built, then null is returned indicating failure.
     *
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the subdiagram across which items appear.
     *
     * @return the built Dag or null if it cannot be built.
     */
    @Override
    public Dag buildDag(List items, LayoutBox root) {
        Dag result = null;
        // A lone type-174 box with non-null data is turned straight into a name Dag.
        if (items.size() == 1 && isFirstItemFunctionName(items)) {
            NotationLayoutBox nlb = (NotationLayoutBox) items.get(0);
            result = NameDagFactory.createNameDag(nlb.getData());
        } else if (items.size() > 0) {
            LayoutBox item = (LayoutBox) items.get(0);
            LayoutBox parent = BoxUtils.findParent(root, item);
            Dag decorator =  (parent.getDag() != null) ? parent.getDag() : null;
            // Only when the parent has no Dag does the first item's own Dag count, and only if its
            // type is 18.
            if (decorator == null) {
                Dag lbDag = item.getDag();
                if (lbDag != null && lbDag.getType() == MapleNumbers.FUNCTION_CASE) {
                    decorator = lbDag;
                }
            }
            result = decorator;
        }
        return result;
    }

    /**
     * True only if the first item is a NotationLayoutBox of type 174 with non-null data. An empty
     * list gives false.
     */
    private boolean isFirstItemFunctionName(List items) {
        boolean result = false;
        if (items.size() > 0) {
            LayoutBox box = (LayoutBox)items.get(0);
            if (box instanceof NotationLayoutBox) {
                result = (((NotationLayoutBox)box).getType() == NotationLayoutBox.NB_CUSTOM && box.getData() != null);
            }
        }
        return result;
    }
}
