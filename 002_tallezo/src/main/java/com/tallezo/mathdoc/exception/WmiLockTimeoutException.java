package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception is thrown if the calling thread times out waiting
 * for a model lock.  This means another thread either holds the lock,
 * or is queued in front for the lock.
 *
 */
public class WmiLockTimeoutException extends WmiModelException {
    
    private static final String KEY = "LockTimeout.Exception";
    
    /**
     * The source is the model whose lock could not be acquired in time; it becomes the message
     * argument.
     */
    public WmiLockTimeoutException(WmiModel source) {
        super(WmiLockTimeoutException.KEY,source);
    }
    
}
