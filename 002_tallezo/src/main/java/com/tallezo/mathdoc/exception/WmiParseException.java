package com.tallezo.mathdoc.exception;

import com.tallezo.util.StringTools;
import com.tallezo.util.WmiException;

import java.io.Reader;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This exception indicates a failure while parsing input from a reader.
 *
 */
public class WmiParseException extends WmiException {

    private static final String RESOURCES = "com.tallezo.mathdoc.exception.resources.Exception";
    /**
     * Null when the resources cannot be found; passed to the base class regardless.
     */
    private static ResourceBundle bundle = null;

    private Reader source;

    // make sure that the resource bundle is loaded
    static {
        try {
            bundle = StringTools.getResourceBundle(WmiParseException.RESOURCES);
        } catch (MissingResourceException e) {
            // the bundle stays null if the resources are missing
        }
    }


    public WmiParseException(String key, Reader source) {
        super(key, bundle);
        this.source = source;
    }


    /**
     * Formats the parameters to interpolate into the parse message key
     */
    public String[] getMessageArguments() {
        // Always a one-element array, holding null when there is no reader.
        String[] args = new String[1];
        if (this.source != null) {
            args[0] = source.toString();
        }
        return args;
    }
}
