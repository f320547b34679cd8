package com.tallezo.util.commandlineoptions;

/**
 * This is the exception thrown when a run-time
 * error occurs with command-line options.
 */
public class CommandOptionException extends Exception {
    
    /**
     * The parser passes full sentences here, e.g. "The option 'x' is not supported."
     */
    public CommandOptionException(String message) {
        super(message);
    }
}
