package com.tallezo.mathdoc.dialog;

/**
 * Interface for a mechanism to allow two dialog elements to become linked.  Links
 * are always unidirectional, so there may exist linked chains of elements.
 */
public interface WmiDialogUpdateLink
{

    /**
     * Adds a new update listener to this link source.
     * @param listener the listener to add
     */
    public void addDialogUpdateListener(WmiDialogUpdateListener listener);


    /**
     * Sets the value to be used for the update.
     * @param value the value to set.
     */
    public void updateValue(Object value);

}
