/*
 * Describes the "::" operator to the binary-operator base: two fixed operands, its precedence
 * value and its notation box.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class DcolonDagFactory extends AbstractBinopDagFactory {

    public int getType() {
        return MapleNumbers.DCOLON_CASE;
    }

    public String getStringOperator(WmiLPrintOptions options) {
        return "::";
    }

    public boolean isVariableLength(){
        return false;
    }

    public int getPrecedence() {
        return MapleNumbers.DCOLON_PRECEDENCE;
    }


    public LayoutBox createLayout(LayoutFormatter f, Dag dag){
        return createLayout(f, dag, true);
    }

    public NotationLayoutBox createNotationBox(LayoutFormatter formatter){
      return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_DCOLON);
    }

	/**
	 * The test uses greater-or-equal, so an operand with the same precedence value, such as a
	 * nested "::", is also bracketed.
	 */
	public boolean addBrackets(Dag dag, WmiLPrintOptions options){
		if(DagBuilder.getPrecedence(dag, options) >= getPrecedence()){
	    	return true;
		}
		return false;
    }


}
