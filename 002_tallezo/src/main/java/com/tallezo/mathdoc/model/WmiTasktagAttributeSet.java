/*
 * Stores TaskTag attributes so that the keys metadataname, metadatacategory and tag_id live in
 * their own fields, while every other key goes to the inherited generic map. Each accessor first
 * matches the key against those three constants and only then falls through to the superclass.
 * Because of this, reads, writes, counting and enumeration all treat the dedicated keys and the
 * map as one set. Enumeration yields the three dedicated names first and then the map keys, and
 * the count adds three to the map size to match that order.
 */
package com.tallezo.mathdoc.model;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Attribute set for TaskTag elements, keeping the metadata name, metadata
 * category and tag id in dedicated fields.
 */
public class WmiTasktagAttributeSet
    extends WmiGenericAttributeSet
{
    

    /**
     * Number of keys held in dedicated fields; getAttributeCount and the enumeration's index
     * threshold both rely on it matching the three constants below.
     */
    private static final int ATTRIBUTE_COUNT = 3;
    public static final String METADATANAME = "metadataname";
    public static final String METADATACATEGORY = "metadatacategory";
    public static final String TAGID = "tag_id";
    
    // INSTANCE VARIABLES
    protected Object name      = null;    
    protected Object category  = null;
    protected Object tagID     = null;    
    
    public WmiTasktagAttributeSet()
    {
    }
    
    /**
     * A null key is dropped silently, and a dedicated key never reaches the superclass map, so the
     * same key cannot be stored in two places; setting it again just overwrites its field.
     */
    public void addAttribute(Object key, Object value)
    {
        if (key != null && key.equals(METADATANAME)) {
            this.name = value;
        }
        else if (key != null && key.equals(METADATACATEGORY)) {
            this.category = value;
        }
        else if (key != null && key.equals(TAGID)) {
            this.tagID = value;
        }
        else if (key != null) {
            super.addAttribute(key, value);
        }
    }
    
    public void addAttributes(WmiAttributeSet addSet)
    {
        // Every name the other set enumerates goes through addAttribute, so dedicated keys
        // arriving from another TaskTag set land in fields; a null set is a no-op.
        if (addSet != null) {
            Enumeration e = addSet.getAttributeNames();
            
            while (e.hasMoreElements()) {
                Object key = e.nextElement();
                Object value = addSet.getAttribute(key);
                addAttribute(key, value);
            }
        }
        // ELSE ignore
    }

    public void addAttributes(Object[] keys, Object[] values)
    {
        // Both arrays must be non-null and of equal length; keys pair with values by index, and a
        // later duplicate key overwrites an earlier one.
        if (keys == null || values == null) {
            throw new IllegalArgumentException();
        }
        else if (keys.length != values.length) {
            throw new IllegalArgumentException(); 
        }
        
        for (int i = 0; i < keys.length; i++) {
            addAttribute(keys[i], values[i]);
        }
    }
    
    /**
     * The three fields are assigned by reference, and HashMap.clone copies only the map structure,
     * so the attribute values themselves are shared between the copy and this set.
     */
    public WmiAttributeSet copyAttributes()
    {                     
        WmiTasktagAttributeSet copy = new WmiTasktagAttributeSet();
        copy.category = this.category;
        copy.name = this.name;
        copy.tagID = this.tagID;
        copy.attributes = (HashMap) attributes.clone();
        
        return copy;
    }

    public Object getAttribute(Object key)
    {             
        Object value = null;
        
        // A null key yields null; only non-null keys other than the three constants are looked up
        // in the superclass.
        if (key != null && key.equals(METADATANAME)) {
            value = this.name;
        }
        else if (key != null && key.equals(METADATACATEGORY)) {
            value = this.category;
        }
        else if (key != null && key.equals(TAGID)) {
            value = this.tagID;
        }
        else if (key != null)
        {                               
            value = super.getAttribute(key);
        }      
                
        return value;
    }

    public int getAttributeCount()
    {
        // The three dedicated keys count even when their fields are null, so a fresh set with an
        // empty map reports 3.
        return ATTRIBUTE_COUNT + super.getAttributeCount();
    }
    
    public Enumeration getAttributeNames()
    {     
        return new WmiTasktagAttributeEnumeration();
    }
    
    /**
     * Walks the three dedicated names by index 0 to 2, then the key set of the enclosing set's
     * inherited map through an iterator taken at construction.
     */
    protected class WmiTasktagAttributeEnumeration implements Enumeration
    {     
        private Iterator it; 
        int index = 0;
        
        protected WmiTasktagAttributeEnumeration()
        {
            Set set = attributes.keySet();
            
            it = set.iterator();
        }
        
        public boolean hasMoreElements() 
        { 
           // Indexes below ATTRIBUTE_COUNT always report another element, so the dedicated names
           // appear even when their values are null.
           if (index < ATTRIBUTE_COUNT) {
               return true;
           }
           else {
               return it.hasNext();
           }
        } 
        
        public Object nextElement()
        {
            Object o = null;
            if (index == 0) {
                o = METADATANAME;
            }
            else if (index == 1) {
                o = METADATACATEGORY;
            }
            else if (index == 2) {
                o = TAGID;
            }
            else {
               // Once the three names are used up, each call advances the map iterator; calling
               // past the end raises the iterator's NoSuchElementException.
               o = it.next();       
            }
              
            index++;
              
            return o;
        } 
    }
}
