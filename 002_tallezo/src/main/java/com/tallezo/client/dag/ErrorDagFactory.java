/*
 * Prints the "error " keyword followed by the first child.
 */
package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

public class ErrorDagFactory extends AbstractKeyWordDagFactory {

    public int getType(){
	return MapleNumbers.ERROR_CASE;
    }

    public String getKeyWord(){
	return "error ";
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
	result.append(getKeyWord());
	// Because getLength is fixed at 2, output depends only on the dag having a child; an empty dag
	// prints the bare keyword.
	if (getLength() > 1 && dag.getLength() > 0){
	    DagBuilder.linePrint(result, dag.getChild(0), options);
	}
    }
    public int getLength(){
	return 2;
    }
}
