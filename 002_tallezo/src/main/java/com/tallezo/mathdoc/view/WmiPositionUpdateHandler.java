package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;

/**
 * WmiPositionUpdateHandler defines a function that must be defined
 * in order to update the caret/position marker position
 */
public interface WmiPositionUpdateHandler 
{
    /**
     * Invoked to update the position marker to
     * reflect its new position
     */
    public void updatePosition() throws WmiNoReadAccessException;
}
