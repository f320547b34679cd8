package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception indicates that a model is attempting to initialize itself
 * with parameters that are inconsistent with its state or the state of it's
 * docuemnt.
 *
 */
public class WmiInvalidModelInitializationException extends WmiModelException {
    
    /**
     * Used as written to look up the message in the exception resource bundle, so it must match
     * the bundle's key exactly.
     */
    private static final String KEY = "InalidModelInitialization.Exception";
    
    public WmiInvalidModelInitializationException(WmiModel source) {
        super(WmiInvalidModelInitializationException.KEY, source);
    }
    
}
