package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception is used to indicate that an operation requiring a child to
 * be in the model's children list is being requested.
 *
 */
public class WmiModelNoSuchChildException extends WmiModelException {
    
    private static final String KEY = "ModelNoSuchChild.Exception";
    
    // The child that is missing
    private WmiModel invalidChild;
    
    /**
     * Message arguments come from the inherited method, so only the source model is interpolated.
     */
    public WmiModelNoSuchChildException(WmiModel source, WmiModel invalidChild) {
        super(WmiModelNoSuchChildException.KEY, source);
        this.invalidChild = invalidChild;
    }
    
}
