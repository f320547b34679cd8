/*
 * Stores an enumerated attribute as an int that indexes into a list of option strings, converting
 * between the index and its string. A key built without options reads its value as a decimal
 * string instead.
 */
package com.tallezo.mathdoc.model;

public abstract class WmiEnumeratedAttributeKey extends WmiIntAttributeKey
{

    private String[] options;

    /**
     * Create an enumerated attribute with default value, defaultValue
     */
    protected WmiEnumeratedAttributeKey(String name, String[] options, int defaultValue)
    {
        super(name, defaultValue);
        this.options = options;
    }

    public WmiEnumeratedAttributeKey(String name, int defaultValue, int inheritanceAttributeIndex)
    {
        super(name, defaultValue, inheritanceAttributeIndex);
    }

    public String getStringValue(WmiAttributeSet attr)
    {
        int value = getIntValue(attr);
        String strValue = null;
        if (options != null) {
            // Out-of-range indexes read as the default's option, so with three options a stored 5
            // gives options[default]; the default must itself be a valid index.
            if (value >= 0 && value < options.length) {
                strValue = options[value];
            } else {
                strValue = options[getDefaultValue()];
            }
        } else {
            strValue = Integer.toString(value);
        }
        return strValue;
    }

    public void setStringValue(WmiAttributeSet attr, String value)
    {
        int iValue = getDefaultValue();
        // Matching is exact and case-sensitive. Null, unmatched text, or a key without options all
        // store the default index.
        if (options != null && value != null) {
            for (int i = 0; i < options.length; i++) {
                if (value.equals(options[i])) {
                    iValue = i;
                    break;
                }
            }
        }
        setIntValue(attr, iValue);
    }

    public Object getValue(WmiAttributeSet attr)
    {
        return getStringValue(attr);
    }

    public int getAttributeType()
    {
        return WmiAttributeKey.ENUMERATED_TYPE;
    }
}
