package com.tallezo.mathdoc.exception;

import com.tallezo.util.StringTools;
import com.tallezo.util.WmiException;

import java.io.Writer;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is the base class for all format-based exceptions
 * It is used to provide consistency in processing format exceptions
 * and to enforce the handling of resources.  Refrain from throwing
 * this exception directly. Instead, sub-class it, and override the
 * message retrieval and message arguments methods.
 *
 */
public class WmiFormatException extends WmiException {
    
    private static final String RESOURCES = "com.tallezo.mathdoc.exception.resources.Exception";
    /**
     * Stays null when the resource bundle cannot be found; the constructor passes it on
     * regardless.
     */
    private static ResourceBundle bundle = null;
    
    private Writer source;
    
    // make sure that the resource bundle is loaded
    static {
        try {
            bundle = StringTools.getResourceBundle(WmiFormatException.RESOURCES);
        } catch (MissingResourceException e) {
            // the bundle stays null if the resources are missing
        }
    }
    
    
    public WmiFormatException(String key, Writer source) {
        super(key,bundle);
        this.source = source;
    }
    
    
    /**
     * Formats the parameters to interpolate into the invalid format message key
     */
    public String[] getMessageArguments() {
        // Always one argument, left null when there is no writer. For a StringWriter, toString
        // gives the text written so far.
        String[] args = new String[1];
        if (this.source != null) {
            args[0] = source.toString();
        }
        return args;
    }
}
