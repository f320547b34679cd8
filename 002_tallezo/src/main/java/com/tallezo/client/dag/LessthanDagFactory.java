/*
 * Describes the strict less-than operator for the dag printer: its type code, its " < " text in
 * linear output, its precedence and its "<" notation box in laid-out output, with operand
 * bracketing decided by precedence.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class LessthanDagFactory extends AbstractBinopDagFactory {

    public int getType() {
        return MapleNumbers.LESSTHAN_CASE;
    }


    public String getStringOperator(WmiLPrintOptions options) {
        return " < ";
    }


    public boolean isVariableLength() {
        return false;
    }


    public int getPrecedence() {
        return MapleNumbers.LESSTHAN_PRECEDENCE;
    }


    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        return this.createLayout(f, dag, true);
    }

    public NotationLayoutBox createNotationBox(LayoutFormatter formatter) {
        SelectionData sd = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
        NotationLayoutBox ret = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_LESSTHAN);
        ret.setSelectionData(sd);
        return ret;
    }


    /**
     * An operand is bracketed when its precedence is at least that of less-than, so a nested
     * comparison such as a<b used as an operand of < gets parentheses because the two precedences
     * are equal.
     */
    public boolean addBrackets(Dag dag, WmiLPrintOptions options) {
        if (DagBuilder.getPrecedence(dag, options) >= this.getPrecedence())
            return true;
        return false;
    }

}
