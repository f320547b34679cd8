package com.tallezo.mathdoc.controller;

/**
 * <code>WmiDocumentType</code> is a class used to identify different sorts of
 * documents that can be loaded into the Worksheet application. It is used to
 * allow us to share as much code as possible, while allowing certain customizations,
 * such as document behaviour (ie: automatically scrolling down as content is added).
 */
public class WmiDocumentType
{
    /**
     * default document type. Used for documents that do not enable any special behaviour
     */
    public static final String DOCUMENT_TYPE_DEFAULT = "default";


    /**
     * @return a <code>String</code> representing this document type
     */
    public String getDocumentType()
    {
        // Subclasses override this to name their own type; the base type always reports "default".
        return DOCUMENT_TYPE_DEFAULT;
    }
    
    /**
     * 
     * This method determines whether the item following a given tag should be scrolled into view, 
     * and if so provides the name of this tag
     *
     * @param lastTagName A reference to the last tag name (the most recently added tag)
     * 
     * @return the name of a tag to scroll into view or null if the most recently added tag should be 
     * scrolled to. 
     */
    public String getDocumentTagAfter(String lastTagName)
    {
        // The base type returns null, meaning the most recently added tag is the one scrolled to.
        return null;
    }
}
