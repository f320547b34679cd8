package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.dag.ProcDagFactory;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;

/**
 * This is the special builder that constructs an identifier for a
 * procedure local referenced by its position.
 */
public class WmiLocalBuilder 
    implements WmiMathModelBuilder 
{

    /**
     * Construction of a model takes place entirely in this method.  Each 
     * specialized builder must implement this as appropriate.
     * 
     * @param dag The dag used to create the new model.
     * 
     * @param docModel The document that the model is being created for.
     * 
     * @param context the context object with information about how the model should be created
     * 
     * @return The newly created WmiMathModel.
     */
    public WmiMathModel createModel(Dag dag, WmiMathDocumentModel docModel, 
        WmiMathContext context)
        throws WmiNoReadAccessException, WmiNoWriteAccessException 
    {
        
        // The first child's data holds the local's position as decimal text. Non-numeric data
        // makes parseInt throw NumberFormatException.
        int pos = Integer.parseInt(dag.getChild(0).getData());
        // Only positive positions are looked up. Zero or a negative position falls through to
        // return null.
        if (pos > 0) {
            Dag tmp = ProcDagFactory.getLocal(pos);
            // Only a name becomes an identifier. Any other lookup result yields null, so callers
            // must handle a null model.
            if ((tmp != null) && DagUtil.isName(tmp)) {
                return WmiMathFactory.createMathIdentifierToken(docModel, 
                    tmp.getDataOnly(), context);
            }
        }
        
        // symbol is not retrievable
        return null;
        
    }

}
