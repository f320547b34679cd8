package com.tallezo.mathdoc.components;

import java.awt.Color;

/**
 * Listener interface is notified when color selection is starting, during operation
 * as new colors are seleted, and when selecting is finished or cancelled.
 */
public interface WmiColorChooserListener
{
    /**
     * May fire many times between colorSelectionStarted and colorSelectionFinished or
     * colorSelectionCanceled.
     */
    public void colorSelected(Color selectedColor);
    
    public void colorSelectionStarted();

    public void colorSelectionFinished();

    public void colorSelectionCanceled();
}
