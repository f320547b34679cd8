/*
 * Renders a DAG, or one child picked by index, to its lprint text and wraps that text in a math
 * identifier token whose semantics is this builder. A negative index prints the whole DAG. An
 * index at or past the DAG's length gives an empty identifier.
 */
package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * This is the default builder used to render the subtree of a DAG
 * to its lprint form.
 */
public class WmiLPrintIdentifierBuilder implements WmiMathModelBuilder, WmiMathSemantics 
{
    /**
     * Index of the child to print. The no-argument constructor sets -1, which means the whole DAG.
     */
    private int printChild;
    
    public WmiLPrintIdentifierBuilder()
    {
        this(-1);
    }
    
    public WmiLPrintIdentifierBuilder(int childPrint)
    {
        this.printChild = childPrint;
    }
    
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel,
                                    WmiMathContext context) 
        throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        Dag      pDag = null;
        String    text;
        // For example, with printChild 2 and a DAG of length 2, pDag stays null and the identifier
        // text is "".
        if (printChild < dag.getLength()) {
            pDag = printChild < 0 ? dag : dag.getChild(printChild);
        }
        
        text = "";
        if (pDag != null) {
            text = DagBuilder.lPrint(pDag);
        }
        
        WmiMathModel lprintModel = WmiMathFactory.createMathIdentifierToken(docModel, 
                                                                            text, 
                                                                            context);
        // The token's semantics is this builder, so converting the token back to a DAG goes
        // through toDag below, which returns null.
        lprintModel.setSemantics(this);
        return lprintModel;
    }

    public Dag toDag(WmiMathModel model) 
    {
        return null;
    }
}
