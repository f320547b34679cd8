package com.tallezo.mathdoc.model.math;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;

/**
 * Defines the interface for a Maple mathematical expression in the on-screen
 * representation of a Maple document.
 *  
 */
public interface WmiMathModel extends WmiModel {

    /**
     * Translates this model into an equivalent
     * <code>Dag</code> expression.
     * 
     * @return the Dag expression that represents this model.
     * @throws WmiNoReadAccessException
     */
    public Dag toDag() throws WmiNoReadAccessException;
    
    /**
     * Sets the corresponding <code>Dag</code> item that this
     * object maps to
     * 
     * @param semantics the semantics for this model
     */
    public void setSemantics(WmiMathSemantics semantics);
    
    /**
     * Returns the corresponding <code>Dag</code> item that this
     * object maps to
     * 
     *  @return the semantics for this model
     */
    public WmiMathSemantics getSemantics();
    
    /**
     * Reports whether the model uses script size within the given parent.
     * @throws WmiNoReadAccessException 
     */
    public boolean useScriptSize(WmiModel parent) throws WmiNoReadAccessException;
    
    /**
     * Forces the model to save its contents.
     * @param callingObject the object requesting the save, typically passed in as 'this'
     * @param param additional parameter
     * @return true to indicate that the model was forced out
     */
    public boolean forceSave(Object callingObject, Object param);
}
