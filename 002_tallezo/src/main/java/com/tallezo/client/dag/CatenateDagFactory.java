/*
 * Binary dag factory for catenation: it reads and writes the dag under CATENATE_CASE and prints it
 * with " || " between its two operands.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.prettyprinter.LayoutFormatter;
import com.tallezo.client.prettyprinter.NotationLayoutBox;
import com.tallezo.util.WmiByteArrayInputStream;

import java.io.IOException;

public class CatenateDagFactory extends AbstractBinopDagFactory {

    public int getType() {
        return MapleNumbers.CATENATE_CASE;
    }
    
    public Dag readDotm(WmiByteArrayInputStream is) throws IOException {
        return readDotm(is, MapleNumbers.CATENATE_CASE, 3); 
    }
    
    public void writeDotm(StringBuffer sb, Dag dag) {
        writeDotm(sb,dag, MapleNumbers.CATENATE_CASE, false); 
    }
    
    
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        
    	// Only a two-child dag prints; any other length appends nothing. Only the right operand
    	// can be bracketed, when its precedence number exceeds this operator's, so a left operand
    	// always prints bare.
    	if(dag.getLength() == 2){
    		DagBuilder.linePrint(result,dag.getChild(0), options);
    		result.append(" || ");
    		Dag child = dag.getChild(1);
    		if (DagBuilder.getPrecedence(child, options) > getPrecedence()) {
    			result.append("(");
    		}
    		DagBuilder.linePrint(result,child, options);
    		if (DagBuilder.getPrecedence(child, options) > getPrecedence()) {
    			result.append(")");
    		}
    	}
    }

    public int getPrecedence() {
    	return MapleNumbers.CATENATE_PRECEDENCE;
    }
    
    public boolean isVariableLength() {
    	return false;
    }

	public NotationLayoutBox createNotationBox(LayoutFormatter f) {
		return NotationLayoutBox.createNotationBox(f, NotationLayoutBox.NB_CAT);
	}
	
	public String getStringOperator(WmiLPrintOptions options) {
		return " || "; 
	}
}
