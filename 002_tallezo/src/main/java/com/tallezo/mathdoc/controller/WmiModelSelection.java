package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * A selection recorded through its models, so that it can be restored on the document's
 * views after they have been rebuilt (e.g. by an undo).
 */
public interface WmiModelSelection {

    public void updateSelection() throws WmiNoReadAccessException;
}
