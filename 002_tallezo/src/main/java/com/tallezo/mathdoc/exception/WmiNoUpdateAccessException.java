package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This class represents the exception fired off when someone tries
 * to perform functionality that is restricted by model settings.
 *
 */
public class WmiNoUpdateAccessException extends WmiModelException {
    
    private static final String KEY = "NoUpdateAccess.Exception";
    
    /**
     * Takes only a source model; no cause is recorded.
     */
    public WmiNoUpdateAccessException(WmiModel source) {
        super(WmiNoUpdateAccessException.KEY, source);
    }
}
