package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.graphics.AbstractInheritedAttributeKey;

public abstract class WmiIntAttributeKey extends AbstractInheritedAttributeKey implements WmiAttributeKey {

    /**
     * Creates a default pool for integers.
     */
    private static Integer[] INTEGER_POOL = new Integer[20];

    /**
     * The name of the attribute key
     */
    private String name;

    /**
     * The default value of an integer attribute
     */
    private int defaultValue;

    /**
     * @param name
     * @param defaultValue
     */
    protected WmiIntAttributeKey(String name, int defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * @param name
     * @param defaultValue
     * @param inheritanceIndex
     */
    public WmiIntAttributeKey(String name, int defaultValue, int inheritanceIndex) {
        super(inheritanceIndex);
        this.name = name;
        this.defaultValue = defaultValue;
    }

    /**
     * @param attrSet
     */
    public boolean getBooleanValue(WmiAttributeSet attrSet) {
        // Any non-zero value, including negatives, reads as true.
        if ( getIntValue(attrSet) != 0 ) {
            return true;
        }
        return false;
    }

    /**
     * @param attrSet
     */
    abstract public int getIntValue(WmiAttributeSet attrSet);

    /**
     * @param attrSet
     */
    public float getFloatValue(WmiAttributeSet attrSet) {
        int value = getIntValue(attrSet);
        return (float) value;
    }

    /**
     * @param attrSet
     */
    public String getStringValue(WmiAttributeSet attrSet) {
        int value = getIntValue(attrSet);
        return Integer.toString(value);
    }

    /**
     * @param attrSet
     */
    public Object getValue(WmiAttributeSet attrSet) {
        int value = getIntValue(attrSet);

        Integer iValue;
        // Values 0 to 19 share one lazily created Integer per value from the static pool. Any
        // other value, including negatives, gets a new Integer on every call.
        if ( value < INTEGER_POOL.length && value >= 0 ) {
            iValue = INTEGER_POOL[value];
            if ( iValue == null ) {
                iValue = new Integer(value);
                INTEGER_POOL[value] = iValue;
            }
        }
        else {
            iValue = new Integer(value);
        }

        return iValue;
    }

    /**
     * @param attrSet
     * @param value
     */
    public void setBooleanValue(WmiAttributeSet attrSet, boolean value) {
        setIntValue(attrSet, (value ? 1 : 0));
    }

    /**
     * @param attrSet
     * @param value
     */
    abstract public void setIntValue(WmiAttributeSet attrSet, int value);

    /**
     * @param attrSet
     * @param value
     */
    public void setFloatValue(WmiAttributeSet attrSet, float value) {
        // Math.round rounds halves up, so 2.5 stores 3 and -2.5 stores -2.
        setIntValue(attrSet, Math.round(value));
    }

    /**
     * @param attrSet
     * @param value
     */
    public void setStringValue(WmiAttributeSet attrSet, String value) {
        // Text that does not parse as an int, including null, is logged and the default value is
        // stored instead, so the attribute is always written.
        int iValue = getDefaultValue();
        try {
            iValue = Integer.parseInt(value);
        }
        catch (NumberFormatException nfe) {
            WmiErrorLog.log(nfe);
        }
        setIntValue(attrSet, iValue);
    }

    /**
     * @param attrSet
     * @param value
     */
    public void setValue(WmiAttributeSet attrSet, Object value) {
        if ( value != null ) {
            // Non-null values go through their string form, so an Integer 5 or the text "5" stores
            // 5. A Float 2.5 gives "2.5", which fails to parse and stores the default.
            setStringValue(attrSet, value.toString());
        }
        else {
            setIntValue(attrSet, getDefaultValue());
        }
    }

    public String getAttributeName() {
        return name;
    }

    /**
     * @return A integer representing the default value of this attribute
     */
    public int getDefaultValue() {
        return defaultValue;
    }

    public int getAttributeType() {
        return WmiAttributeKey.INTEGER_TYPE;
    }

    public String toString() {
        return getAttributeName();
    }
}
