package com.tallezo.mathdoc.exception;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.util.StringTools;
import com.tallezo.util.WmiException;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class is the base class for all model-based exceptions
 * It is used to provide consistency in processing model exceptions
 * and to enforce the handling of resources.  Refrain from throwing
 * this exception directly. Instead, sub-class it, and override the
 * message retrieval and message arguments methods.
 *
 */
public class WmiModelException extends WmiException {

    private static final String RESOURCES = "com.tallezo.mathdoc.exception.resources.Exception";
    /**
     * Loaded once per class; stays null when the resources are missing, and every model exception
     * is built with it regardless.
     */
    private static ResourceBundle bundle = null;

    /**
     * The model object that threw the exception.
     */
    protected WmiModel source;

    // make sure that the resource bundle is loaded
    static {
        try {
            bundle = StringTools.getResourceBundle(WmiModelException.RESOURCES);
        } catch (MissingResourceException e) {
            // the bundle stays null if the resources are missing
        }
    }


    /**
     * Class Constructor.
     */
    public WmiModelException(String key, WmiModel source, Exception e) {
        // The cause may be null, which is what the two-argument constructor passes.
        super(key, bundle, e);
        this.source = source;
    }

    /**
     * Class Constructor
     */
    public WmiModelException(String key, WmiModel source) {
        this(key, source, null);
    }

    /**
    * Formats the parameters to interpolate into the invalid model message key
    *
    * @return An array of <code>String</code> objects producing the arguments necessary to include model information into the message.
    */
    public String[] getMessageArguments() {
        // Always exactly one argument, holding null when there is no source model; subclasses that
        // need more override this.
        String[] args = new String[1];
        args[0] = (this.source != null) ? this.source.toString() : null;
        return args;
    }
}
