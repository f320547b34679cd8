package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception is thrown when it is detected that the locking
 * mechanism on a model is corrupted.
 *
 */
public class WmiCorruptedModelLockException extends WmiModelException {
    /**
     * Key into the shared exception resource bundle; the message text lives there, not here.
     */
    private static final String KEY = "CorruptedModelLock.Exception";
    
    public WmiCorruptedModelLockException(WmiModel source) {
        super(WmiCorruptedModelLockException.KEY, source);
    }
    
}
