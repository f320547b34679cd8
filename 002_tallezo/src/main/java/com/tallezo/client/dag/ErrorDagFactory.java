package com.tallezo.client.dag;

public class ErrorDagFactory extends AbstractKeyWordDagFactory {

    public int getType(){
	return 48;
    }

    public String getKeyWord(){
	return "error ";
    }

    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options){
	result.append(getKeyWord());
	// getLength here is always 2, so only the first child follows the keyword. A childless dag
	// prints just "error ".
	if (getLength() > 1 && dag.getLength() > 0){
	    DagBuilder.linePrint(result, dag.getChild(0), options);
	}
    }
    public int getLength(){
	return 2;
    }
}
