package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutBox;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.SelectionData;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class EquationDagFactory extends AbstractBinopDagFactory {

	public int getType(){
		return MapleNumbers.EQUATION_CASE;
    }

	public String getStringOperator(WmiLPrintOptions options){
		// Spaces around the sign are part of the operator text.
		return " = ";
    }

	public boolean isVariableLength(){
		return false;
    }

	public int getPrecedence(){
		// the level of <, <= and <>: a relation operand of = is bracketed, as theirs are
		return 12;
    }

	public LayoutBox createLayout(LayoutFormatter f, Dag dag){
		return createLayout(f, dag, true);
    }

	public NotationLayoutBox createNotationBox(LayoutFormatter formatter){
		NotationLayoutBox nlb = NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_EQUAL);
		nlb.setSelectionData(new StandardSelectionData(SelectionData.SELECT_ALL_IN_PARENT));
		return nlb;
    }

	public boolean addBrackets(Dag dag, WmiLPrintOptions options){
		// Operands with a precedence value of 12 or more are bracketed, so an equation or other
		// relation used as an operand of an equation gets brackets.
		if(DagBuilder.getPrecedence(dag, options) >= getPrecedence()){
	    	return true;
		}
		return false;
    }

	public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
		infixLinePrint(result, dag, options);
    }

}
