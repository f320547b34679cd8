/*
 * Lays out a units call by drawing its single argument between NB_VLBRACKET and NB_VRBRACKET
 * notation boxes, unwrapping a one-element list first.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class UnitTemplate implements SpecialFunctionTemplate {
    
    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] argList)
    {
        LayoutBox box = null;
        LayoutBox unitsBox;
        Dag units = null;
        
        // A null argList, or any count other than exactly one, leaves units null, and apply
        // returns null.
        if ( argList != null && argList.length == 1 ) {
            units = argList[0];
        }
        
        if ( units != null ) {
            
            // unwrap a single-element list
            if ( units.getType() == MapleNumbers.LIST_CASE && units.getLength() == 1 ) {
                units = units.getChild(0);
            }
            
            unitsBox = DagBuilder.createLayout(formatter, units);
            box = BracketTemplate.apply(formatter, unitsBox, NotationLayoutBox.NB_VLBRACKET, NotationLayoutBox.NB_VRBRACKET);
        }
        
        return box;
    }

}
