/*
 * Routes every attribute add and get through a mapper that is looked up by key in the map a
 * subclass returns from getAttributeMapperMap. The nested mapper bases each convert an incoming
 * Object to one type (Dag, Color, String, boolean string, int or double) and pass it to the
 * subclass's store. Their getAttribute returns whatever fetch yields, boxing ints and doubles.
 * Both bulk addAttributes methods send each pair back through addAttribute, so a key with no
 * registered mapper is dropped without error. The class keeps no state of its own; the subclass's
 * store and fetch own all values.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.mathdoc.exception.WmiErrorLog;

import java.awt.Color;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

public abstract class WmiAbstractMappedAttributeSet implements WmiAttributeSet {

    /**
     * This interface is use to map attribute gets and sets.  All getters and 
     * setters must be registered in {@link WmiAbstractMappedAttributeSet#getAttributeMapperMap()}
     * 
     */
    protected interface WmiAttributeMapper
    {
        public void addAttribute(WmiAttributeSet attributeSet, Object value);
        public Object getAttribute(WmiAttributeSet attributeSet);
    }
    
    /**
     * Accepts a byte array, an existing Dag, or any other non-null object whose toString bytes are
     * parsed. A parse failure is logged and stores nothing, so the previous value remains.
     */
    protected static abstract class WmiDagAttributeMapper implements WmiAttributeMapper
    {
        public void addAttribute(WmiAttributeSet attributeSet, Object value)
        {
            Dag dagValue = null;
            if (value instanceof byte[])
            {
                try{
                    dagValue = DagBuilder.createDag((byte[])value);
                } catch (IOException ioE) {
                    WmiErrorLog.log(ioE);
                }
            } else if (value instanceof Dag) {
                dagValue = (Dag)value;
            } else if (value != null){
                try {
                    // String.getBytes() encodes with the platform default charset, so non-ASCII
                    // text may give different bytes on different systems.
                    dagValue = DagBuilder.createDag(value.toString().getBytes());
                } catch (IOException ioE) {
                    WmiErrorLog.log(ioE);
                }
            } 
            
            // A null value or a failed parse skips store entirely, rather than clearing the
            // attribute.
            if (dagValue != null)
            {
                store(attributeSet, dagValue);
            }
            
        }
        public Object getAttribute(WmiAttributeSet attributeSet)
        {
            return fetch(attributeSet);
        }
        
        public abstract void store(WmiAttributeSet attributeSet, Dag value);
        public abstract Dag fetch(WmiAttributeSet attributeSet);
    
    }
    /**
     * Attribute mapper that deals with colour attributes
     * 
     */
    protected static abstract class WmiColorAttributeMapper implements WmiAttributeMapper
    {
        public void addAttribute(WmiAttributeSet attributeSet, Object value)
        {
            Color colorVal = null;
            if (value instanceof Color)
            {
                colorVal = (Color)value;
            } else if (value instanceof String) {
                // The int from WmiColorAttributeKey goes to the Color(int) constructor, which
                // reads bits 0 to 23 as RGB and makes the colour fully opaque.
                colorVal = new Color(WmiColorAttributeKey.createColorIndexFromRGBString((String)value));
            } 
            else if (value instanceof int[])
            {
                int[] colArray = (int[])value;
                // An int array of any other length is ignored. Each component must be 0 to 255, or
                // the Color constructor throws IllegalArgumentException.
                if (colArray.length == 3)
                {
                    colorVal = new Color(colArray[0], colArray[1], colArray[2]);
                }
            }
            
            if (colorVal != null)
            {
                store(attributeSet, colorVal);
            }
        }
        public Object getAttribute(WmiAttributeSet attributeSet)
        {
            return fetch(attributeSet);
        }
        
        public abstract void store(WmiAttributeSet attributeSet, Color color);
        public abstract Color fetch(WmiAttributeSet attributeSet);
    
    }
    
    /**
     * Attribute mapper that deals in strings
     * 
     *
     */
    protected static abstract class WmiStringAttributeMapper implements WmiAttributeMapper 
    {
        /**
         * A null value is ignored; any other object is stored as its toString.
         */
        public void addAttribute(WmiAttributeSet attributeSet, Object value)
        {
            if (value != null)
            {
                store(attributeSet, value.toString());
            }
        }
        public Object getAttribute(WmiAttributeSet attributeSet)
        {
            return fetch(attributeSet);
        }
        
        public abstract String fetch(WmiAttributeSet attributeSet);
        public abstract void store(WmiAttributeSet attributeSet, String value);
    }
    
    /**
     * Attribute mapper that deals with booleans in strings
     * 
     *
     */
    protected static abstract class WmiStringBoolAttributeMapper extends WmiStringAttributeMapper
    {
        /**
         * Accepts only a Boolean or a string equal to "true" or "false" ignoring case, and always
         * stores the lower-case form. For example, "TRUE" is stored as "true", while "yes" is
         * dropped without logging. Fetching is inherited from the string mapper.
         */
        public void addAttribute(WmiAttributeSet attributeSet, Object value)
        {
            String boolString = null;
            if (value instanceof Boolean)
            {
                boolString = ((Boolean)value).toString();
            } else if (value != null) {
                String valueStr = value.toString();
                if (valueStr.equalsIgnoreCase(Boolean.TRUE.toString()) ||
                    valueStr.equalsIgnoreCase(Boolean.FALSE.toString()))
                {
                    boolString = valueStr.toLowerCase();
                }
            }
            
            if (boolString != null)
            {
                store(attributeSet, boolString);
            } 
        }
    }

    /**
     * Base Attribute mapper that handle ints.  
     * 
     */
    protected static abstract class WmiIntAttributeMapper implements WmiAttributeMapper
    {
        /**
         * Unlike the Dag, Color and String mappers, this always calls store: a null value stores
         * 0.
         */
        public void addAttribute(WmiAttributeSet attributeSet, Object value)
        {
            int ivalue = 0;
            if (value instanceof Integer)
            {
                ivalue = ((Integer)value).intValue();
            } else if (value != null) {
                try
                {
                    ivalue = Integer.parseInt(value.toString());
                } catch (NumberFormatException numE)
                {
                    // Check if it's a float value
                    try
                    {
                        float fValue = new Float(value.toString()).floatValue();
                        // Used when the text is not a plain integer. For example, "2.3" becomes 3
                        // and "-2.7" becomes -2, because Math.ceil rounds toward positive
                        // infinity.
                        ivalue = (int)Math.ceil(fValue);
                    } catch (NumberFormatException floatE)
                    {
                        // If both parses fail, the error is logged and 0 is still stored, which
                        // overwrites any earlier value.
                        WmiErrorLog.log(floatE);
                    }
                    
                }
                
            }
            
            store(attributeSet, ivalue);
        }
        public Object getAttribute(WmiAttributeSet attributeSet)
        {
            return new Integer(fetch(attributeSet));
        }
        
        public abstract void store(WmiAttributeSet attributeSet, int value);
        public abstract int fetch(WmiAttributeSet attributeSet);
    }

    /**
     * Base Attribute mapper that handles doubles
     * 
     *
     */
    protected static abstract class WmiDoubleAttributeMapper implements WmiAttributeMapper
    {
        /**
         * Like the int mapper, this always stores: a null or unparsable value stores 0.0 after
         * logging.
         */
        public void addAttribute(WmiAttributeSet attributeSet, Object value)
        {
            double dValue = 0;
            if (value instanceof Double)
            {
                dValue = ((Double)value).doubleValue();
            } else if (value != null) {
                try
                {
                    dValue = Double.parseDouble(value.toString());
                } catch (NumberFormatException numE)
                {
                 
                    WmiErrorLog.log(numE);
                }
                
            }
            
            store(attributeSet, dValue);
        }
        public Object getAttribute(WmiAttributeSet attributeSet)
        {
            return new Double(fetch(attributeSet));
        }
        
        public abstract void store(WmiAttributeSet attributeSet, double value);
        public abstract double fetch(WmiAttributeSet attributeSet);
    }
    
    /**
     * Keys are attribute keys and values are WmiAttributeMapper instances. A null map makes every
     * add a no-op and every get return null.
     */
    abstract protected HashMap getAttributeMapperMap();

    
    /**
     * @see WmiAttributeSet#addAttribute(java.lang.Object, java.lang.Object)
     */
    public void addAttribute(Object key, Object value)
    {
        HashMap mapperMap = getAttributeMapperMap();
        if (mapperMap != null)
        {
            // Looks up the key as given first. A non-String key that has no mapper then falls back
            // to its toString, so a key object whose text matches a registered name still reaches
            // its mapper.
            WmiAttributeMapper mapper = (WmiAttributeMapper)mapperMap.get(key);
            if (mapper != null)
            {
                mapper.addAttribute(this, value);
            } else if (key != null && !(key instanceof String)) {
                // Try and get it from the toString
                mapper = (WmiAttributeMapper)mapperMap.get(key.toString());
                if (mapper != null)
                {
                    mapper.addAttribute(this, value);
                }
            }
        }
    }


    /**
     * @see WmiAttributeSet#addAttributes(com.tallezo.mathdoc.model.WmiAttributeSet)
     */
    public void addAttributes(WmiAttributeSet addSet) 
    {
        if (addSet != null)
        {
            // Reads each named value from the other set and re-adds it here, so names with no
            // mapper in this set are lost.
            Enumeration keys = addSet.getAttributeNames();
            while (keys.hasMoreElements())
            {
                Object key = keys.nextElement();
                addAttribute(key, addSet.getAttribute(key));
            }
        }
    }

    /**
     * @see WmiAttributeSet#addAttributes(java.lang.Object[], java.lang.Object[])
     */
    public void addAttributes(Object[] keys, Object[] attributes) 
    {
        // Null arrays or arrays of unequal length throw IllegalArgumentException before any
        // attribute is added, so a bad call leaves the set unchanged.
        if (keys != null && attributes != null)
        {
            if (keys.length == attributes.length)
            {
                for (int i = 0; i < keys.length; i++)
                {
                    addAttribute(keys[i], attributes[i]);
                }
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * @see WmiAttributeSet#getAttribute(java.lang.Object)
     */
    public Object getAttribute(Object key) 
    {
        Object value = null;
        HashMap mapperMap = getAttributeMapperMap();
        if (mapperMap != null)
        {
            // Only the exact key is looked up here; the toString fallback used in addAttribute is
            // not applied.
            WmiAttributeMapper mapper = (WmiAttributeMapper)mapperMap.get(key);
            if (mapper != null)
            {
                value = mapper.getAttribute(this);
            }
        }
        
        return value;
    }

}
