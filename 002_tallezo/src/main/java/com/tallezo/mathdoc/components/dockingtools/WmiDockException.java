package com.tallezo.mathdoc.components.dockingtools;

/**
 * An exception thrown when a component is not docked successfully.
 *
 */
public class WmiDockException extends Exception 
{
    /**
     * Creates a dock exception
     * 
     * @param message a message to use when describing the exception.
     */
    public WmiDockException(String message)
    {
        // The message describes why docking failed.
        super(message);
    }
}
