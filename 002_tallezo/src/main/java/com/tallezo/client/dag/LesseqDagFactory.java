/*
 * Supplies the <= binary operator to the binop factory base: a fixed two-operand form, its
 * precedence, the " <= " text, and a notation box whose selection data is SELECT_ALL_IN_PARENT.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class LesseqDagFactory extends AbstractBinopDagFactory {

    public int getType()
    {
        return MapleNumbers.LESSEQ_CASE;
    }


     public String getStringOperator( WmiLPrintOptions options )
    {
        return " <= ";
    }

    public boolean isVariableLength()
    {
        return false;
    }

    @Override
    public int getPrecedence()
    {
        return MapleNumbers.LESSEQ_PRECEDENCE;
    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        // Passes true to the inherited three-argument layout, as InequatDagFactory also does.
        return createLayout(f, dag, true);
    }

    public NotationLayoutBox createNotationBox(LayoutFormatter formatter)
    {
        // A fresh selection data object is made for each box.
        SelectionData sd = new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT);
        NotationLayoutBox ret = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_LESSEQ);
        ret.setSelectionData(sd);
        return ret;
    }

    @Override
    public boolean addBrackets(Dag dag, WmiLPrintOptions options)
    {
         // Operands at the same or a higher precedence number are bracketed, so a child whose
         // precedence equals LESSEQ_PRECEDENCE gets brackets.
         if (DagBuilder.getPrecedence(dag, options) >= getPrecedence())
         {
            return true;
         }else{
            return false;
         }
    }
}
