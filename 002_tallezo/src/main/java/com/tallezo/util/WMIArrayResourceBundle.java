/*
 * Abstract resource bundle whose values sit in an array that the subclass supplies through
 * acquireContents, read by integer position instead of by key. acquireContents runs inside this
 * constructor, before the subclass's own field initializers, so it must not rely on them. Key
 * lookups and key listing both return null.
 */
package com.tallezo.util;

import java.util.Enumeration;
import java.util.ResourceBundle;

public abstract class WMIArrayResourceBundle extends ResourceBundle {
    private Object[] contents = null;

    protected WMIArrayResourceBundle() {
        contents = acquireContents();
    }

    protected abstract Object[] acquireContents();

    public Object getObject(int index) {
        try {
            return contents[index];
        }
        catch (IndexOutOfBoundsException e) {
            // An index that is negative or past the end yields null instead of an exception.
            return null;
        }
    }

    //====================================================================
    // java.util.ResourceBundle
    //====================================================================
    
    /**
     * @see java.util.ResourceBundle#handleGetObject(String)
     */
    @Override
    protected Object handleGetObject(String key) {
        return null;
    }

    /**
     * @see java.util.ResourceBundle#getKeys()
     */
    @Override
    public Enumeration getKeys() {
        return null;
    }
    
}
