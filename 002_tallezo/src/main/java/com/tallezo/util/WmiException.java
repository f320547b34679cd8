package com.tallezo.util;

import java.util.ResourceBundle;

/**
 * Exception whose text is looked up in a resource bundle when getMessage is called, not at
 * construction.
 */
public class WmiException extends Exception {

    private final static String ORIGINATING_EXCEPTION = "Originator.Exception";

    private String messageKey = null;
    private ResourceBundle bundle = null;
    private Exception originator = null;
    
    /**
     * Construct an exception to report an event.  The Message declared
     * by the message key within the bundle shall normally be produced
     * by getMessage().
     *
     * @param messageKey identifies the message.  Sub-classes must
     *          provide their own interpretation of this value.  For
     *          example, by parsing and decomposing a key which uses
     *          the '.' symbol.  However, if getMessageArguments() returns
     *          null, then the mapping method will be called
     *          on messageKey.
     * @param bundle the bundle used to support localization.
     */
    public WmiException(String messageKey, ResourceBundle bundle, Exception e) {
        this.messageKey = messageKey;
        this.bundle = bundle;
        // The cause is kept only here for getOriginatingException. It is not passed to the
        // Exception constructor.
        this.originator = e;
    }

    public WmiException(String messageKey, ResourceBundle bundle) {
        this(messageKey, bundle, null);
    }
    
    /**
     * If there's any need to fill in the message with runtime information,
     * override this method to return that information.
     */
    public String[] getMessageArguments() {
        return null;
    }
    
    public Exception getOriginatingException() {
        return this.originator;
    }
    
    /**
     * Generate a message that describes this exception.  If
     * a sub-class overrides getMessageArguments(), then this signals
     * that some preliminary work may be necessary.  Otherwise, this
     * just maps messageKey to Message within the bundle.  If there was
     * an Exception which caused this one, then it has its description
     * appended to the end of the message.
     */
    public String getMessage() {
        String message = messageKey;
        String[] args = getMessageArguments();
        
        // Subclasses that return arguments from getMessageArguments get the argument-filling form
        // of mapString.
        if (args == null) {            // messageKey identifies the message
            message = StringTools.mapString(messageKey, bundle);
        } else {
            message = StringTools.mapString(messageKey, args, bundle);
        }
        
        // With a cause, the message ends with ", ", then the bundle's text for
        // "Originator.Exception", a space and the cause's toString().
        if (originator != null) {
            String msgSuffix = ", " +
            			       StringTools.mapString(ORIGINATING_EXCEPTION, bundle) +
            			       " " + originator.toString();
            message = message +	msgSuffix;		
        }
        
        return message;
    }

}
