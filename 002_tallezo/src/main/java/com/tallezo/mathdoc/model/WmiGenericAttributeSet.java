package com.tallezo.mathdoc.model;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**********************************************************************
 * A generic attribute set backed by a map from key strings to values.
 *
 **********************************************************************
 */
public class WmiGenericAttributeSet implements WmiVariableKeyAttributeSet
{
    /**********************************************************************
     * The underlying map to which the attribute values are added.
     **********************************************************************
     */
    protected HashMap attributes;

    /**********************************************************************
     * Construct an empty attribute set.
     **********************************************************************
     */
    public WmiGenericAttributeSet()
    {
        attributes = new HashMap();
    }

    /**********************************************************************
     * Add a single attribute to this set.
     * The value added will replace any existing value for the same key.
     * Null values will cause the attribute for the specified key to be
     * removed from the set.
     *
     * @param key The key for the new value.
     * @param value The attribute value to be added.
     **********************************************************************
     */
    public void addAttribute(Object key, Object value)
    {
        // Keys are stored by their toString, so two distinct key objects with the same string
        // share one entry. A null key is ignored, and a null value removes the entry.
        if (key != null) {
            if (value != null) {
                attributes.put(key.toString(),
                               value);
            }
            else {
                attributes.remove(key.toString());
            }
        }
    }

    /**********************************************************************
     * Add the attributes from another set.
     *
     * @param addSet The attribute set to add.
     **********************************************************************
     */
    public void addAttributes(WmiAttributeSet addSet)
    {
        if (addSet != null) {
            // Value references are added as they are, not cloned, so both sets then share the same
            // value objects.
            Enumeration names = addSet.getAttributeNames();
            while (names.hasMoreElements()) {
                Object key = names.nextElement();
                Object value = addSet.getAttribute(key);
                this.addAttribute(key, value);
            }
        }
    }

    /**********************************************************************
     * Add many attributes into the set. The two arrays must be of equal
     * length, pairing each key with the value at the same index:
     * keys[0]/values[0]
     * keys[1]/values[1]
     * ...
     *
     * @param keys The attribute keys.
     * @param values The attribute values.
     **********************************************************************
     */
    public void addAttributes(Object[] keys, Object[] values)
    {
        // Make sure that we have valid arrays.
        if (keys != null && values != null) {
            // Pairs are added in index order, so a key repeated later in the array wins. Null or
            // unequal-length arrays throw before anything is added.
            if (keys.length == values.length) {
                for (int i = 0; i < keys.length; i++) {
                    this.addAttribute(keys[i], values[i]);
                }
            }
            else {
                throw new IllegalArgumentException();
            }
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**********************************************************************
     * Make a copy of the set.
     **********************************************************************
     */
    public WmiAttributeSet copyAttributes()
    {
        // A shallow copy: the clone has its own map but holds the same value objects.
        WmiGenericAttributeSet clone = new WmiGenericAttributeSet();
        clone.addAttributes(this);
        return clone;
    }

    /**********************************************************************
     * Get the value of a single attribute.
     *
     * @param key The key for which we are fetching the value.
     * @return The value associated with the specified key.
     **********************************************************************
     */
    public Object getAttribute(Object key)
    {
        Object value = null;
        if (key != null) {
            // Looked up by the key's string form, the same conversion addAttribute uses.
            value = attributes.get(key.toString());
        }
        return value;
    }

    /**********************************************************************
     * Return the number of attributes in this set.
     **********************************************************************
     */
    public int getAttributeCount()
    {
        return attributes.size();
    }

    /**********************************************************************
     * Get the attribute keys for this set.
     **********************************************************************
     */
    public Enumeration getAttributeNames()
    {
        // Enumerates the live key set of the HashMap. Adding or removing attributes during the
        // enumeration makes the iterator throw ConcurrentModificationException.
        return new WmiAttributeEnumeration();
    }

    /**********************************************************************
     * Remove a single attribute from the set.
     **********************************************************************
     */
    public void removeAttribute(Object key)
    {
        if (key != null) {
            attributes.remove(key.toString());
        }
    }

    /**********************************************************************
     * Remove multiple attributes from the set.
     **********************************************************************
     */
    public void removeAttributes(Set keys)
    {
        if (keys != null) {
            Iterator it = keys.iterator();
            while (it.hasNext()) {
                this.removeAttribute(it.next());
            }
        }
    }

    /**********************************************************************
     * Remove multiple attributes from the set.
     **********************************************************************
     */
    public void removeAttributes(Object[] keys)
    {
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                this.removeAttribute(keys[i]);
            }
        }
    }

    /**********************************************************************
     * Enumeration over attribute keys.
     **********************************************************************
     */
    protected class WmiAttributeEnumeration implements Enumeration
    {
        private Iterator it;

        protected WmiAttributeEnumeration()
        {
            // The names returned are the stored strings, not the key objects originally passed in.
            Set keys = attributes.keySet();
            it = keys.iterator();
        }

        public boolean hasMoreElements()
        {
            return it.hasNext();
        }

        public Object nextElement()
        {
            return it.next();
        }
    }
}
