package com.tallezo.mathdoc.model;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * This attribute set is always empty: adds are silently ignored and every lookup returns null.
 */
public class WmiContainerAttributeSet implements WmiAttributeSet
{

    public void addAttribute(Object attributeKey, Object attributeValue)
    {
        // Can't add attributes to this attribute set.
    }

    public void addAttributes(WmiAttributeSet attribSet)
    {
        // Can't add attributes to this attribute set.
    }

    public void addAttributes(Object[] attributeKeys, Object[] attributeValues)
    {
        // Can't add attributes to this attribute set.
    }

    public WmiAttributeSet copyAttributes()
    {
        // A fresh instance is returned because there is no state to copy.
        return new WmiContainerAttributeSet();
    }

    public Object getAttribute(Object attributeKey)
    {
        return null; // Always return null attribute
    }

    public int getAttributeCount()
    {
        return 0; // Always empty
    }

    public Enumeration getAttributeNames()
    {
        return new WmiContainerAttributeEnumeration();
    }

    /**
     * Inner class that is used to enumerate the empty attribute set. An
     * empty
     * enumeration is returned.
     * 
     */
    public class WmiContainerAttributeEnumeration implements Enumeration
    {

        /**
         * The enumeration never has elements.
         */
        public boolean hasMoreElements()
        {
            return false;
        }

        public Object nextElement() throws NoSuchElementException
        {
            return null;
        }

    }

}
