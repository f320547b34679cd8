package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;

/**
 * This factory produces Dags for xor
 */
public class XorDagFactory extends AbstractBinopDagFactory {

	/**
	 * Returns the type key.
	 */
	public int getType() {
		// 27 is the slot named "xor" in WmiAbstractDagVisitor's default element names.
		return MapleNumbers.XOR_CASE;
	}
			

	/** 
	 * Returns the operator that is used for separating the operands in the lPrint string
	 * representation of this object.
	 */
	public String getStringOperator(WmiLPrintOptions options) {
		// The padding keeps operands apart, giving "a xor b".
		return " xor ";
	}
	 
	/**
	 * Returns whether or not this operator can accept a variable length operands
	 */ 
	public boolean isVariableLength() {
		// xor always takes exactly two operands.
		return false;
	}
	 
	/**
     * Returns the precedence for this operator.
     *
     * @return the natural precedence number for the specific operator
     */ 
	public int getPrecedence() {
		return MapleNumbers.XOR_PRECEDENCE;
	}
	
	/**
	 * Returns the notation box for this dag.
	 */
	public NotationLayoutBox createNotationBox(LayoutFormatter formatter){
		return NotationLayoutBox.createNotationBox(formatter, NotationLayoutBox.NB_XOR);
	} 	

}
