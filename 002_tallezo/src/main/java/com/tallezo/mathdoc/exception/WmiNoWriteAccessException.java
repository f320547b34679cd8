package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception indicates that a model is not able to be written,
 * optionally wrapping the exception that caused the failure.
 *
 */
public class WmiNoWriteAccessException extends WmiModelException {
    
    private static final String KEY = "NoWriteAccess.Exception";
    
    public WmiNoWriteAccessException(WmiModel source) {
        super(WmiNoWriteAccessException.KEY, source);
    }
    
    
    /**
     * Wraps the failure that prevented the write as the cause; the one-argument form leaves it
     * null.
     */
    public WmiNoWriteAccessException(WmiModel source, Exception e) {
        super(WmiNoWriteAccessException.KEY, source, e);
    }
    
}
