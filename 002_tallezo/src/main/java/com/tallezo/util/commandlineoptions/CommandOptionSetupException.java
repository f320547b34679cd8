package com.tallezo.util.commandlineoptions;

/**
 * This exception is thrown when an error
 * in the setup of the command-line options occurs.
 */
public class CommandOptionSetupException
    extends CommandOptionException {
    
    /**
     * Thrown when there's an error
     * in setup of option handlers. This error
     * occurs before any option processing
     * is required.
     *
     * @param message the text of the error
     */
    public CommandOptionSetupException(String message) {
        // Extends CommandOptionException, so catching that also catches setup errors raised by
        // addHandler.
        super(message);
    }
}
