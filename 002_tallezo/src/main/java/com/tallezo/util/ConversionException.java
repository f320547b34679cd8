package com.tallezo.util;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * <b>ConversionException</b> is an exception related to a conversion of
 * text or other input stream into DOM or an output stream. 
 * 
 * The conversion exception serves generally to encapsulate some underlying 
 * exception that occured in a tokenizer, parser, or transform of some 
 * form into or out of XML. 
 * 
 */
public class ConversionException extends Exception { 
    private Exception internalException;
    
    /**
     * Constructor for this exception
     * 
     * @param otherException A source exception that caused this one to be thrown. 
     */
    public ConversionException(Exception otherException) { 
        // Exception gets no message or cause, so getMessage() and getCause() stay null. The
        // wrapped exception is reachable only through getActualException().
        super();
        internalException = otherException;
    }
    
    /**
     * String representation of this conversion exception, prefaced by ConversionException:
     * And the underlying exception string follows that. 
     * 
     * @return The string conversion of the encapsulated exception
     */
    public String toString() {
        // This needs a non-null wrapped exception, unlike the printStackTrace methods, which check
        // for null.
        return "ConversionException: " + internalException.toString();
    }
    
    /**
     * Standard stack trace printer which shows where the encapsulated exception
     * was thrown.  
     */
    public void printStackTrace() {
        printStackTrace(System.err);
    }
    
    /**
     * Stack trace for where the encapsulated exception was thrown into
     * the given output stream. 
     * 
     * @param ps The stream into which to write the stack trace.  
     */
    public void printStackTrace(PrintStream ps) {
        // Holding the stream's lock keeps the prefix and the wrapped trace together when other
        // threads print to the same stream under its lock.
        synchronized(ps) {
            if (internalException != null) {
                ps.print("com.tallezo.util.ConversionException: ");
                // The trace shows where the wrapped exception was thrown, not where this wrapper
                // was created.
                internalException.printStackTrace(ps);
            } else {
                super.printStackTrace(ps);
            }
        }
    }
    
    /**
     * Stack trace for where the encapsulated exception  was thrown
     * @param pw The writer into which to write the stack trace.
     */
    public void printStackTrace(PrintWriter pw) {
        synchronized(pw) {
            if (internalException != null) {
                pw.print("com.tallezo.util.ConversionException: ");
                internalException.printStackTrace(pw);
            } else {
                super.printStackTrace(pw);
            }
        }
    }
    
   public Exception getActualException() {
       return internalException;
   }
}
