package com.tallezo.client.dag;

import com.tallezo.client.MapleNumbers;

/**
 * The ReturnDagFactory is responsible with parsing Dags that represent a Return statement, and converting
  * them into appropriate LayoutBox Structures.
  */
public class ReturnDagFactory extends AbstractKeyWordDagFactory {
    @Override
    public int getType() {
        return MapleNumbers.RETURN_CASE;
    }


    @Override
    public String getKeyWord() {
        return "return ";
    }


    @Override
    public void linePrint(StringBuffer result, Dag dag, WmiLPrintOptions options) {
        // The keyword carries its trailing space, so a bare return prints "return ".
        result.append(getKeyWord());
        // The child is printed only when the dag has one, since a return may have no argument.
        if (getLength() > 1 && dag.getLength() > 0) {
            DagBuilder.linePrint(result, dag.getChild(0), options);
        }
    }


    /**
     * Return statements may have 0 or 1 parameters.
     * 
     * @return 2, to indicate that this statement may be 1 parameter.
     */
    @Override
    public int getLength() {
        return 2;
    }
}
