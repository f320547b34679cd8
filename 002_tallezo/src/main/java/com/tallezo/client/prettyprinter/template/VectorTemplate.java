/*
 * Lays out a vector call whose single argument is a list. The list is laid out through a shared
 * ExpseqDagFactory, bracketed with NB_VLBRACKET and NB_VRBRACKET, and given sub-selectable
 * selection data. Any other argument count or type returns null.
 */
package com.tallezo.client.prettyprinter.template;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.ExpseqDagFactory;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;

public class VectorTemplate
  implements SpecialFunctionTemplate
{
    /**
     * Static, so one factory serves every instance of this template.
     */
    static ExpseqDagFactory factory = new ExpseqDagFactory(); 
    
    public LayoutBox apply(LayoutFormatter formatter, Dag function, Dag[] argList)
    {
        LayoutBox box = null;
        
        if ( argList != null && argList.length == 1 ) {
            Dag list = argList[0];
            
            if ( list.getType() == MapleNumbers.LIST_CASE ){
                box = factory.createLayout(formatter, list);
                box = BracketTemplate.apply(formatter, box, NotationLayoutBox.NB_VLBRACKET, NotationLayoutBox.NB_VRBRACKET);
                // East-west traversal order for the selection data. Its first entry, 1, matches
                // the first caret position set below, and the middle 0 is marked as a dummy in the
                // code.
                int[] traversal = new int[] { 1, 0 /*dummy*/, 2 };
                SelectionData sd = new SelectionData(SelectionData.SUBSELECTABLE);
                sd.setFirstCaretPosition(1);
                sd.setStandardNorthSouthArray();
                sd.setTraversalEastWest(traversal);
                box.setSelectionData(sd);
            }
        }
        
        return box;
    }
    
   
}
