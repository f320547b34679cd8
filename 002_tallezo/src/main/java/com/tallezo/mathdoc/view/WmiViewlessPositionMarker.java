package com.tallezo.mathdoc.view;

/**
 * A position marker that does not scroll its view. Scroll requests are
 * ignored.
 */
public abstract class WmiViewlessPositionMarker implements WmiPositionMarker
{
    /**
     * Subclasses still supply the other WmiPositionMarker methods.
     */
    public void scrollVisible()
    {
        // Do nothing.
    }
	
    public void scrollToTop() 
    {
        // Do nothing.
    }
}
