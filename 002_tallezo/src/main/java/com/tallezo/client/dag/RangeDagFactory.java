/*
 * Describes the binary range operator a .. b: its type, its fixed two-operand shape, its
 * precedence, its notation box and its text form. Layout and infix printing are left to the
 * binary-operator base class.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class RangeDagFactory extends AbstractBinopDagFactory {
    @Override
    public int getType() {
        return MapleNumbers.RANGE_CASE;
    }

    
    @Override
    public String getStringOperator(WmiLPrintOptions options) {
        return " .. ";
    }

    
    @Override
    public boolean isVariableLength() {
        return false;
    }
    
    
    @Override
    public int getPrecedence() {
        return MapleNumbers.RANGE_PRECEDENCE;
    }
    
    
    @Override
    public boolean addBrackets(Dag dag, WmiLPrintOptions options) {
        // An operand whose precedence value is equal to or above the range's own gets brackets,
        // which includes a range nested inside a range.
        if (DagBuilder.getPrecedence(dag, options) >= getPrecedence()) {
            return true;
        }
        return false;
    }


    @Override
    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        return createLayout(f, dag, true);
    }
    
    
    @Override
    public NotationLayoutBox createNotationBox(LayoutFormatter formatter) {
        NotationLayoutBox nlb = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_RANGE);
        // Selecting the .. notation box selects everything in its parent, which is the whole
        // range.
        nlb.setSelectionData(new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT));
        return nlb;

    }

    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        infixLinePrint(result, dag, options); 
    }


}
