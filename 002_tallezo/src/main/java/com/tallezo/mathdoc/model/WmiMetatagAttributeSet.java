/*
 * Stores one metatag ID behind the generic attribute-set interface. Every write path funnels
 * through addAttribute, which accepts only the tag_id key, and reads, the count and the name
 * enumeration all report that same single key.
 */
package com.tallezo.mathdoc.model;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Attribute set for metatag wrappers; holds the single attribute METATAG_ID.
 */
public class WmiMetatagAttributeSet implements WmiAttributeSet
{
    private static final int ATTRIBUTE_COUNT = 1;

    public static final String METATAG_ID = "tag_id";

    protected Object tagId = null;

    public WmiMetatagAttributeSet()
    {
    }

    /**
     * The value is kept only when it is non-null and the key equals METATAG_ID. Any other key is
     * ignored, and a null value cannot clear an ID already set.
     */
    public void addAttribute(Object key, Object value)
    {
        if ( ! (value == null || !key.equals(METATAG_ID)) )
            tagId = value ;
    }

    /**
     * Copies each name enumerated from addSet through addAttribute, so only a tag_id entry carries
     * over. A null set does nothing.
     */
    public void addAttributes(WmiAttributeSet addSet) {
        if (addSet != null) {
            for (Enumeration e = addSet.getAttributeNames(); e.hasMoreElements(); ) {
                Object key = e.nextElement();
                Object value = addSet.getAttribute(key);
                addAttribute(key, value);
            }
        }
    }

    /**
     * Pairs keys[i] with values[i], so both arrays must be non-null and of equal length.
     */
    public void addAttributes(Object[] keys, Object[] values) {
        if(keys == null || values == null) {
            throw new IllegalArgumentException();
        }
        if(keys.length != values.length) {
            throw new IllegalArgumentException();
        }
        for(int i = 0; i < keys.length; i++) {
            addAttribute(keys[i], values[i]);
        }
    }

    public WmiAttributeSet copyAttributes()
    {
        WmiMetatagAttributeSet copy = new WmiMetatagAttributeSet();
        // The copy refers to the same ID object, not a duplicate of it.
        copy.tagId = tagId;

        return copy;
    }

    public Object getAttribute(Object key)
    {
        Object value = null;

        // Returns the ID only for METATAG_ID, and null for a null or any other key.
        if (!(key == null || !key.equals(METATAG_ID)))
            value = tagId;

        return value;
    }

    public int getAttributeCount()
    {
        // Reports 1 even while no ID has been set.
        return ATTRIBUTE_COUNT;
    }

    public Enumeration getAttributeNames()
    {
        return new WmiMetatagAttributeEnumeration();
    }

    /**
     * Each getAttributeNames call gets a fresh cursor. It yields METATAG_ID once, then nextElement
     * throws NoSuchElementException.
     */
    public static class WmiMetatagAttributeEnumeration implements Enumeration {

        private int index = 0;

        public boolean hasMoreElements() {
            if (index < ATTRIBUTE_COUNT) {
                return true;
            }
            return false;
        }

        public Object nextElement() throws NoSuchElementException {
            if (!hasMoreElements()) {
                throw new NoSuchElementException();
            }
            // This set has one attribute: METATAG_ID
            index++;

            return METATAG_ID;
        }
    };
}
