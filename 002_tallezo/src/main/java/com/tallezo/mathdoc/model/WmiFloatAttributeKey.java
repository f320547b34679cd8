/*
 * Float attribute key whose storage methods do nothing here: getFloatValue returns 0 and
 * setFloatValue ignores its value. Subclasses override those two methods, and the int, string and
 * object conversions all route through them. Boolean reads give false and boolean writes are
 * ignored. Inheritance is delegated to the attribute set, and a null set counts as not inherited.
 */
package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.graphics.AbstractInheritedAttributeKey;
import com.tallezo.mathdoc.model.InheritedAttributeSet;

/**
 * WmiFloatAttributeKey is a stub implementation for floating point attributes
 * on WMI models. Subclasses should override it for any floating point
 * attribute.
 * 
 */
public class WmiFloatAttributeKey extends AbstractInheritedAttributeKey implements WmiAttributeKey
{
    private String name;
    private float defaultValue;

    protected WmiFloatAttributeKey(String name, float defaultValue)
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public WmiFloatAttributeKey(String name, float defaultValue, int inheritanceAttributeIndex)
    {
        super(inheritanceAttributeIndex);
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public String toString()
    {
        return getAttributeName();
    }

    public float getDefaultValue()
    {
        return defaultValue;
    }

    public boolean getBooleanValue(WmiAttributeSet attr)
    {
        return false;
    }

    public int getIntValue(WmiAttributeSet attr)
    {
        // The cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
        return (int)getFloatValue(attr);
    }

    public float getFloatValue(WmiAttributeSet attr)
    {
        return 0;
    }

    public String getStringValue(WmiAttributeSet attr)
    {
        // String.valueOf prints whole values with a fraction, so 2 becomes "2.0".
        return String.valueOf(getFloatValue(attr));
    }

    public Object getValue(WmiAttributeSet attr)
    {
        return new Float(getFloatValue(attr));
    }

    public void setBooleanValue(WmiAttributeSet attr, boolean value)
    {
        // do nothing
    }

    public void setIntValue(WmiAttributeSet attr, int value)
    {
        setFloatValue(attr, value);
    }

    public void setFloatValue(WmiAttributeSet attr, float value)
    {
        // do nothing
    }

    public void setStringValue(WmiAttributeSet attr, String value)
    {
        try {
            // Unparseable text such as "abc" is logged, and the stored value is left unchanged.
            setFloatValue(attr, Float.parseFloat(value));
        } catch (NumberFormatException e) { // bad number, can't set
            WmiErrorLog.log(e);
        }
    }

    public void setValue(WmiAttributeSet attr, Object value)
    {
        // Every object, a Float included, goes through its text form. Null becomes "null", which
        // fails to parse and is only logged.
        setStringValue(attr, String.valueOf(value));
    }

    public String getAttributeName()
    {
        return name;
    }

    public int getAttributeType()
    {
        return WmiAttributeKey.FLOAT_TYPE;
    }

    public boolean isInherited(InheritedAttributeSet attr)
    {
        if (attr != null && attr.isInherited(this)) {
            return true;
        }
        return false;
    }

    public void setInheritance(InheritedAttributeSet attr, boolean inherited)
    {
        if (attr != null) {
            attr.setInherited(this, inherited);
        }
    }
}
