package com.tallezo.client.dag;

import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

public class AndDagFactory extends AbstractBinopDagFactory {

	public int getType() {
		return 24;
	}

	public String getStringOperator(WmiLPrintOptions options) {
		return " and ";
	}

	/**
	 * Fixed length, so the dotm reader always reads exactly two operands.
	 */
	public boolean isVariableLength() {
		return false;
	}

	public int getPrecedence() {
		return 15; 
	}

	public NotationLayoutBox createNotationBox(LayoutFormatter f) {
        return NotationLayoutBox.createNotationBox(f,
				9);
	}
}
