package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * This make use of superclass to support the INEQUAT (<>)
 * type for Dags. The notation used by Inequat, is <>.
 */
public class InequatDagFactory extends AbstractBinopDagFactory {

    public int getType(){
        return MapleNumbers.INEQUAT_CASE;
    }


    public String getStringOperator(WmiLPrintOptions options)
    {
        return " <> ";
    }


    public boolean isVariableLength()
    {
        return false;
    }

    @Override
    public int getPrecedence()
    {
        return MapleNumbers.INEQUAT_PRECEDENCE;
    }

    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        return createLayout(f, dag, true);
    }

    /**
     * creates the notation box used to display the infix Operator and its style.
     * @param formatter The layout formatter to create the layout tree
     * @return The notation layout box to display infix operator.
     */
    public NotationLayoutBox createNotationBox(LayoutFormatter formatter)
    {
         return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_NOTEQUAL);
    }

    @Override
    public boolean addBrackets(Dag dag, WmiLPrintOptions options)
    {
         // Operands at precedence 12 or above are bracketed, so another relation used as an
         // operand prints as (a <> b) <> c.
         if (DagBuilder.getPrecedence(dag, options) >= getPrecedence())
         {
            return true;
         }else{
            return false;
         }

    }
}
