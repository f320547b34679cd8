/*
 * Declares the delete handler that a composite model returns from getDeleteHandler; that method's
 * contract says one handler is shared by every model of the type.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

public interface WmiDeleteHandler {
    /**
     * Does its work through the given manager, and may stop with a read-access, write-access or
     * child-index exception.
     */
    public void processDelete(WmiDeleteManager manager) throws WmiNoReadAccessException, WmiNoWriteAccessException,
            WmiModelIndexOutOfBoundsException;

    public boolean forceDeleteHandling() throws WmiNoReadAccessException;
}
