/*
 * Supplies the list-specific pieces for the shared collection printer: square brackets as text,
 * the vertical bracket notation IDs for layout, the list type code and precedence, and a static
 * builder for LIST_CASE dags.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class ListDagFactory extends AbstractCollectionDagFactory {

    public int getType() {
        return MapleNumbers.LIST_CASE;
    }

    public String getLeftBracket(){
        return "[";
    }

    public String getRightBracket(){
        return "]";
    }

    public int getLeftBracketID(){
        return NotationLayoutBox.NB_VLBRACKET;

    }

    public int getRightBracketID(){
        return NotationLayoutBox.NB_VRBRACKET;

    }


    public static Dag create(Dag[] args) {
        return create(MapleNumbers.LIST_CASE, args);
    }


    public int getPrecedence() {
        return MapleNumbers.LIST_PRECEDENCE;
    }

}
