package com.tallezo.mathdoc.components.dockingtools;

/**
 * Thrown when an error exists in the initial configuration of 
 * an item in a dock
 */
public class WmiItemConfigurationError extends Error {

    /**
     * An Error, so it is unchecked and need not be declared; keeps the cause.
     */
    public WmiItemConfigurationError(String message, Throwable cause) {
        super(message, cause);
    }
    
    
    
}
