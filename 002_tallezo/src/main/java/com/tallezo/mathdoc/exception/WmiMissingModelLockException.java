package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;

/**
 * This exception is thrown if it is detected that a model lock was not
 * acquired before attempting to perform an operation.  For example,
 * if an operation requires a write lock on a model, but the thread
 * does not hold that lock, this should be thrown.
 *
 */
public class WmiMissingModelLockException extends WmiModelException {
    
    private static final String KEY = "MissingModelLock.Exception";
    
    /**
     * The source is the model whose lock the thread should have held; its toString becomes the
     * single message argument.
     */
    public WmiMissingModelLockException(WmiModel source) {
        super(WmiMissingModelLockException.KEY,source);
    }
    
}
