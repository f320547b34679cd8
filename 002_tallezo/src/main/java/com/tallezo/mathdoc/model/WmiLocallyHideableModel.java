package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * A model that can report whether it is shown across the whole document.
 */
public interface WmiLocallyHideableModel extends WmiModel {
    /**
     * Determines whether this model is shown globally within a document.
     */
    public boolean isGlobalVisible() throws WmiNoReadAccessException;
}
