/*
 * Fixed-arity "and" operator with two operands. It prints as "a and b" or as `and`(a, b), ranks at
 * AND_PRECEDENCE, and uses the NB_AND notation box.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class AndDagFactory extends AbstractBinopDagFactory {

	public int getType() {
		return MapleNumbers.AND_CASE;
	}

	public String getStringOperator(WmiLPrintOptions options) {
		return " and ";
	}

	public boolean isVariableLength() {
		return false;
	}

	public int getPrecedence() {
		return MapleNumbers.AND_PRECEDENCE; 
	}

	public NotationLayoutBox createNotationBox(LayoutFormatter f) {
        return NotationLayoutBox.createNotationBox(f,
				NotationLayoutBox.NB_AND);
	}
}
