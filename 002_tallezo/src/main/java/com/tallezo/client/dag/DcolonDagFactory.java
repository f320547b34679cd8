package com.tallezo.client.dag;

import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class DcolonDagFactory extends AbstractBinopDagFactory {

    public int getType() {
        return 11;
    }

    public String getStringOperator(WmiLPrintOptions options) {
        return "::";
    }

    public boolean isVariableLength(){
        return false;
    }

    /**
     * Lower numbers bind tighter here.
     */
    public int getPrecedence() {
        return 2;
    }


    public LayoutBox createLayout(LayoutFormatter f, Dag dag){
        return createLayout(f, dag, true);
    }

    public NotationLayoutBox createNotationBox(LayoutFormatter formatter){
      return NotationLayoutBox.createNotationBox(formatter, 30);
    }

	public boolean addBrackets(Dag dag, WmiLPrintOptions options){
		// An operand with an equal or larger precedence value gets brackets, so a nested "::"
		// operand is bracketed.
		if(DagBuilder.getPrecedence(dag, options) >= getPrecedence()){
	    	return true;
		}
		return false;
    }


}
