/*
 * Keyword dag factory for the control construct: it prints "control " followed by the first child
 * only.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

public class ControlDagFactory extends AbstractKeyWordDagFactory{

	public int getType(){
		return MapleNumbers.CONTROL_CASE;
	}	

	public String getKeyWord(){
		return "control ";
	}
    
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        result.append(getKeyWord());
        // getLength always returns 2, so child 0 is printed whenever the dag has at least one
        // child.
        if(getLength() > 1 && dag.getLength() > 0 ){
        	Dag child0 = dag.getChild(0);
        	DagBuilder.linePrint(result,child0, options);
        }
    }

	public int getLength(){
		return 2;    	
    }
}
