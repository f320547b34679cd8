package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.model.InheritedAttributeSet;

/**
 * WmiAttributeKey defines methods for getting and setting values for
 * attributes. Support is provided for storing values in a variety of formats.
 * An internal format for storing values does not exist. Rather, conversions are
 * made to/from the format the client happens to be working with.
 * 
 */
public interface WmiAttributeKey
{
    /**
     * UNSPECIFIED_TYPE is -1 so it stays outside the 0-based range used by the concrete type
     * constants.
     */
    public static final int UNSPECIFIED_TYPE = -1;
    public static final int BOOLEAN_TYPE = 0;
    public static final int INTEGER_TYPE = 1;
    public static final int FLOAT_TYPE = 2;
    public static final int STRING_TYPE = 3;
    /**
     * Enumerated values are stored as integers. The strings come from the key's own option list,
     * as in WmiEnumeratedAttributeKey.
     */
    public static final int ENUMERATED_TYPE = 4; // enumeration of strings values, AKA used like enum in C/C++
    public static final int CODE_TYPE = 5;

    // ENUMERATED_TYPE - an integer value that maps to an external set of
    // strings

    /**
     * getBooleanValue, getIntValue, getFloatValue, getStringValue and
     * getValue all retrieve the same value for the attribute key, but in
     * different formats.
     * 
     * @param attributes
     *            The set of attributes
     * @return The value for this key extracted from attributes.
     */
    public boolean getBooleanValue(WmiAttributeSet attributes);

    /**
     * The typed getters convert one stored value, and each key decides how much is lost. For a
     * boolean key, getIntValue gives 1 or 0.
     */
    public int getIntValue(WmiAttributeSet attributes);

    public float getFloatValue(WmiAttributeSet attributes);

    public String getStringValue(WmiAttributeSet attributes);

    public Object getValue(WmiAttributeSet attributes);

    /**
     * setBooleanValue, setIntValue, setFloatValue, setStringValue and setValue
     * all set the same value in different formats.
     * 
     * @param attributes
     *            The set of attributes to which this value will be stored
     * @param value
     *            The value to store.
     */
    public void setBooleanValue(WmiAttributeSet attributes, boolean value);

    public void setIntValue(WmiAttributeSet attributes, int value);

    public void setFloatValue(WmiAttributeSet attributes, float value);

    public void setStringValue(WmiAttributeSet attributes, String value);

    /**
     * setValue takes any object. Implementations dispatch on its runtime type, and the boolean key
     * stores its default when given null.
     */
    public void setValue(WmiAttributeSet attributes, Object value);

    /**
     * A name to access this attribute key. May be the same as the key.
     */
    public String getAttributeName();

    /**
     * Return the type constant for the kind of value the attribute stores.
     */
    public int getAttributeType();

    /**
     * Test for inheritance for this attribute stored in a WMI model. Only
     * attributes that can be inherited from a parent model will support this
     * method.
     * 
     * @param attributes
     *            The set of attributes to test for inheritance
     * @return true if the attribute is inherited from a parent model.
     */
    public boolean isInherited(InheritedAttributeSet attributes);

    /**
     * Set or clear inheritance for this key in the given attribute set. All
     * implementations have to be able to accept this message, but only some
     * will actually do anything, so it's safe to ignore this call.
     * 
     * @param attributes
     * @param inherited
     */
    public void setInheritance(InheritedAttributeSet attributes, boolean inherited);
}
