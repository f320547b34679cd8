/*
 * Lets a boolean attribute be read and written in every format the attribute key interface offers.
 * A subclass supplies only getBooleanValue and setBooleanValue, and every other getter and setter
 * here converts through those two. Reads give 1 or 0 for numbers and the strings SET or RESET for
 * text and objects. Writes treat any non-zero number as true and compare strings against SET,
 * ignoring case.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.model.graphics.AbstractInheritedAttributeKey;

/**
 * WmiBooleanAttributeKey is something of a normalization of booleans in context
 * of the WmiAttributeKey class. In memory booleans get converted to a standard
 * set of strings, SET ("true") and RESET ("false").
 * 
 */
public abstract class WmiBooleanAttributeKey extends AbstractInheritedAttributeKey
{
    public static final String SET = "true";
    public static final String RESET = "false";

    private String name;
    /**
     * Stored by setStringValue and setValue when they are handed null.
     */
    protected boolean defaultValue;

    public WmiBooleanAttributeKey(String name, boolean defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public WmiBooleanAttributeKey(String name, boolean defaultValue, int inheritanceAttributeIndex)
    {
        super(inheritanceAttributeIndex);
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public abstract boolean getBooleanValue(WmiAttributeSet attr);

    public boolean getDefaultValue()
    {
        return defaultValue;
    }

    public int getIntValue(WmiAttributeSet attr)
    {
        return getBooleanValue(attr) ? 1 : 0;
    }

    public float getFloatValue(WmiAttributeSet attr)
    {
        return getBooleanValue(attr) ? 1 : 0;
    }

    public String getStringValue(WmiAttributeSet attr)
    {
        return getBooleanValue(attr) ? SET : RESET;
    }

    /**
     * Returns the same String as getStringValue, not a Boolean, so "true" or "false" is what
     * callers receive.
     */
    public Object getValue(WmiAttributeSet attr)
    {
        return getBooleanValue(attr) ? SET : RESET;
    }

    public abstract void setBooleanValue(WmiAttributeSet attr, boolean value);

    public void setIntValue(WmiAttributeSet attr, int value)
    {
        setBooleanValue(attr, value != 0);
    }

    public void setFloatValue(WmiAttributeSet attr, float value)
    {
        setBooleanValue(attr, value != 0);
    }

    public void setStringValue(WmiAttributeSet attr, String value)
    {
        // Only null falls back to the default; any other text that is not "true" in some case,
        // such as "yes" or "1", stores false.
        boolean state = (value == null ? defaultValue : value.compareToIgnoreCase(SET) == 0);
        setBooleanValue(attr, state);
    }

    public void setValue(WmiAttributeSet attr, Object value)
    {
        // A Double 1.0 is neither Integer nor Float, so it takes the toString path, becomes "1.0"
        // and stores false.
        if (value instanceof Boolean) {
            setBooleanValue(attr, value.equals(Boolean.TRUE));
        } else if (value instanceof Integer) {
            setIntValue(attr, ((Integer) value).intValue());
        } else if (value instanceof Float) {
            setFloatValue(attr, ((Float) value).floatValue());
        } else if (value != null) {
            setStringValue(attr, value.toString());
        } else {
            // A null object stores the default rather than false.
            setBooleanValue(attr, defaultValue);
        }
    }

    public String getAttributeName()
    {
        return name;
    }

    public int getAttributeType()
    {
        return WmiAttributeKey.BOOLEAN_TYPE;
    }

    public String toString()
    {
        return getAttributeName();
    }
}
