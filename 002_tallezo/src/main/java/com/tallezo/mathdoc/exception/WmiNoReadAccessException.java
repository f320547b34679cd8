package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception indicates that a model is not able to be accessed.
 *
 */
public class WmiNoReadAccessException extends WmiModelException {
    
    private static final String KEY = "NoReadAccess.Exception";
    
    public WmiNoReadAccessException(WmiModel source) {
        super(WmiNoReadAccessException.KEY, source);
    }
    
    /**
     * Keeps the underlying failure as the cause; the other constructor passes none.
     */
    public WmiNoReadAccessException(WmiModel source, Exception e) {
        super(WmiNoReadAccessException.KEY, source, e);
    }
}
