package com.tallezo.client.prettyprinter.selection.dagtools;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.NameDagFactory;
import com.tallezo.client.dag.PowerDagFactory;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

import java.util.List;

/**
 * PowerTool is responsible for creating a power Dag given a selection list of layout boxes.
 */
public class PowerTool extends DagBuilderTool {

    /**
     * Attempt to build the Dag tree from the given list of layout boxes. If the Dag tree cannot be built, 
     * then null is returned indicating failure.
     *
     * @param items the list of LayoutBox objects.
     * @param root the root LayoutBox of the sub-tree across which items appear.
     *
     * @return the built Dag or null if it cannot be built.
     */
    @Override
    public Dag buildDag(List items, LayoutBox root) {
        Dag result = null;
        
        // Exactly two items are read as base then exponent, in that order.
        if (items.size() == 2) {
            LayoutBox base = (LayoutBox)items.get(0);
            LayoutBox exp = (LayoutBox)items.get(1);
            
            Dag basedag = null;
            Dag expdag = null;
            // Each side uses its own Dag first, then falls back to a name Dag for a type-174 box
            // with data.
            if (base.getDag() != null) {
                basedag = base.getDag();
            } else if (base instanceof NotationLayoutBox && ((NotationLayoutBox)base).getType() == NotationLayoutBox.NB_CUSTOM && ((NotationLayoutBox)base).getData() != null) {
                basedag = NameDagFactory.createNameDag(((NotationLayoutBox)base).getData());                
            } else {
                basedag = null;
            }
            if (exp.getDag() != null) {
                expdag = exp.getDag();
            } else if (exp instanceof NotationLayoutBox && ((NotationLayoutBox)exp).getType() == NotationLayoutBox.NB_CUSTOM && ((NotationLayoutBox)exp).getData() != null) {
                expdag = NameDagFactory.createNameDag(((NotationLayoutBox)exp).getData());
            } else {
                expdag = null;
            }
            
            // Both sides must resolve. If either is missing, no power is built and null is
            // returned.
            if (basedag != null && expdag != null) {
                result = PowerDagFactory.create(basedag, expdag);
            }
        } else if (items.size() == 1) {
            LayoutBox base = (LayoutBox)items.get(0);
            if (base.getDag() != null) {
                result = base.getDag();
            } else if (base instanceof NotationLayoutBox && ((NotationLayoutBox)base).getType() == NotationLayoutBox.NB_CUSTOM && ((NotationLayoutBox)base).getData() != null) {
                result = NameDagFactory.createNameDag(((NotationLayoutBox)base).getData());                
            }  
        }
        // Any other item count returns null.
        return result;    
    }
}
