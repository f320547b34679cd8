/*
 * Fixed-arity ":=" operator with two operands and precedence 20. Its notation box carries
 * DEFAULT_SELECT_ALL_IN_PARENT selection data.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.client.prettyprinter.selection.StandardSelectionData;

public class AssignDagFactory extends AbstractBinopDagFactory {

	public int getType() {
		return MapleNumbers.ASSIGN_CASE;
	}
	public String getStringOperator(WmiLPrintOptions options) {
		return " := ";
	}
	public boolean isVariableLength() {
		return false;
	}
	public int getPrecedence() {
		return 20; 
	}
	public NotationLayoutBox createNotationBox(LayoutFormatter f) {
		NotationLayoutBox nlb = NotationLayoutBox.createNotationBox(f,
				NotationLayoutBox.NB_ASSIGN);
		nlb.setSelectionData(StandardSelectionData.DEFAULT_SELECT_ALL_IN_PARENT);
		return nlb;
	}
}
