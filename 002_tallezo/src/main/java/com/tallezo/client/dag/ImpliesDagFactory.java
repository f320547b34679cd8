package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * This make use of superclass to support the IMPLIES
 * type for Dags. The operator used by Implies when line printing is "implies".
 */
public class ImpliesDagFactory extends AbstractBinopDagFactory {

    public int getType(){
        return MapleNumbers.IMPLIES_CASE;
    }


    public String getStringOperator(WmiLPrintOptions options)
    {
        return " implies ";
    }


    public boolean isVariableLength()
    {
        return false;
    }

    @Override
    public int getPrecedence()
    {
        return MapleNumbers.IMPLIES_PRECEDENCE;
    }

    /**
     * creates the notation box used to display the infix Operator and its style.
     * @param formatter The layout formatter to create the layout tree
     * @return The notation layout box to display infix operator.
     */
    public NotationLayoutBox createNotationBox(LayoutFormatter formatter)
    {
        return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_IMPLIES);
    }

    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
        int length = dag.getLength();
        // An empty dag prints nothing.
        if (length > 0) {

            Dag child;

            for (int i=0;i<length;i++) {
                child = dag.getChild(i);
                // Uses >= so that an operand of equal precedence, such as a nested implies, is
                // always bracketed: a implies (b implies c).
                if (DagBuilder.getPrecedence(child, options) >= getPrecedence()){
                    // this dag will need brackets around it
                    result.append("(");
                    DagBuilder.linePrint(result, child, options);
                    result.append(")");
                }else{
                    DagBuilder.linePrint(result, child, options);
                }

                // The operator goes only between operands, never after the last one.
                if (i < length - 1)
                {
                    result.append(getStringOperator(options));
                }

            }

        }
    }
    
    public LayoutBox createLayout(LayoutFormatter f, Dag dag) {
        return super.createLayout(f, dag, true);
    }
}
