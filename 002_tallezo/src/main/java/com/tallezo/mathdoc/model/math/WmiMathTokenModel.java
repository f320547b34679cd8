package com.tallezo.mathdoc.model.math;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModelTag;

/**
 * Interface implemented by all math token models.
 * 
 */
public interface WmiMathTokenModel extends WmiMathModel{

    /**
     * A composite model is one that contains other models, such as a table or function.
     * 
     * @return <code>true</code> if this model contains other models, <code>false</code> otherwise.
     */
    public boolean isComposite();
    
    public WmiModelTag getTag();
    
    /**
     * Requires read access to the document; reading the token text can throw
     * WmiNoReadAccessException.
     */
    public String getTokenContents() throws WmiNoReadAccessException;
    
}
