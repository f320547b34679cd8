package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.graphics.AbstractInheritedAttributeKey;

/**
 * This is a partial implementation of WmiAttributeKey that uses specific methods for string
 * attributes. It is unlikely that it would be used directly, although it is possible.
 * 
 */
public abstract class WmiStringAttributeKey extends AbstractInheritedAttributeKey implements WmiAttributeKey
{

    private String name;
    private String defaultValue;


    /**
     * Constructor for the attribute.
     * 
     * @param name The name of the attribute to use when creating or retrieving it
     * @param defaultValue The default value of the attribute
     */
    public WmiStringAttributeKey( String name, String defaultValue )
    {
        this.name = name;
        this.defaultValue = defaultValue;
    }


    /**
     * Constructor for the attribute.
     * 
     * @param name The name of the attribute to use when creating or retrieving it
     * @param defaultValue The default value to use for assignment and comparison
     * @param inheritanceIndex The index that controls which level of the AttributeSet heirarchy
     *            that this key is important for.
     */
    public WmiStringAttributeKey( String name, String defaultValue, int inheritanceIndex )
    {
        super( inheritanceIndex );
        this.name = name;
        this.defaultValue = defaultValue;
    }


    /**
     * Returns the boolean value of the attribute
     * 
     * @param attr The attribute set to query
     * @return The boolean value of the attribute or false if the value cannot be represented as a
     *         boolean
     */
    public boolean getBooleanValue( WmiAttributeSet attr )
    {
        String value = getStringValue( attr );
        // Only "true", in any letter case, reads as true. Null and every other value read as
        // false.
        return ( value != null ) ? ( value.compareToIgnoreCase( "true" ) == 0 ) : false; //$NON-NLS-1$
    }


    /**
     * Returns the int value of the attribute
     * 
     * @param attr The attribute set to query
     * @return The int value of the attribute, or 0 if the value cannot be parsed
     */
    public int getIntValue( WmiAttributeSet attr )
    {
        String value = getStringValue( attr );
        int iValue = 0;
        try
        {
            // A null or non-integer value such as "1.5" makes Integer.parseInt throw. The error is
            // logged and 0 is returned.
            iValue = Integer.parseInt( value );
        }
        catch( NumberFormatException nfe )
        {
            WmiErrorLog.log( nfe );
        }

        return iValue;
    }


    /**
     * Returns the float value of the attribute
     * 
     * @param attr The attribute set to query
     * @return The float value of the attribute, or 0.0f if no such value exists
     */
    public float getFloatValue( WmiAttributeSet attr )
    {
        String value = getStringValue( attr );
        float fValue = 0.f;
        try
        {
            // A null value returns 0.0f without logging. An unparsable value is logged and also
            // returns 0.0f.
            if( value != null )
            {
                fValue = Float.parseFloat( value );
            }
        }
        catch( NumberFormatException nfe )
        {
            WmiErrorLog.log( nfe );
        }

        return fValue;
    }


    /**
     * Returns the string value of the attribute
     * 
     * @param attr The attribute set to query
     * @return The string value of the attribute or null if no value exists
     */
    public abstract String getStringValue( WmiAttributeSet attr );


    /**
     * Returns the Object value of the attribute
     * 
     * @param attr The attribute set to query
     * @return The Object value of the attribute or null if no value exists
     */
    public Object getValue( WmiAttributeSet attr )
    {
        return getStringValue( attr );
    }


    /**
     * Sets the value of the attribute to the boolean value passed in
     * 
     * @param attr The attribute set to update
     * @param value The boolean value to encode for the attribute
     */
    public void setBooleanValue( WmiAttributeSet attr, boolean value )
    {
        // Written in lower case, which getBooleanValue reads back as true.
        String sValue = ( value ) ? ( "true" ) : ( "false" ); //$NON-NLS-1$ //$NON-NLS-2$
        setStringValue( attr, sValue );
    }


    /**
     * Sets the value of the attribute to the int value passed in
     * 
     * @param attr The attribute set to update
     * @param value The int value to encode for the attribute
     */
    public void setIntValue( WmiAttributeSet attr, int value )
    {
        String sValue = String.valueOf( value );
        setStringValue( attr, sValue );
    }


    /**
     * Sets the value of the attribute to the float value passed in
     * 
     * @param attr The attribute set to update
     * @param value The float value to encode for the attribute
     */
    public void setFloatValue( WmiAttributeSet attr, float value )
    {
        // String.valueOf(1.5f) gives "1.5", which getFloatValue parses back to the same float.
        String sValue = String.valueOf( value );
        setStringValue( attr, sValue );
    }


    /**
     * Sets the value of the attribute to the string value passed in
     * 
     * @param attr The attribute set to update
     * @param value The string value to encode for the attribute
     */
    public abstract void setStringValue( WmiAttributeSet attr, String value );


    /**
     * Sets the value of the attribute to the string form of the value passed in
     * 
     * @param attr The attribute set to update
     * @param value The object value to encode for the attribute
     */
    public void setValue( WmiAttributeSet attr, Object value )
    {
        if( value == null )
        {
            // Null is passed through as null rather than being turned into the string "null".
            setStringValue( attr, null );
        }
        else
        {
            setStringValue( attr, value.toString() );
        }
    }


    /**
     * @return The name of the attribute
     */
    public String getAttributeName()
    {
        return name;
    }


    /**
     * @return The type of the attribute
     */
    public int getAttributeType()
    {
        return WmiAttributeKey.STRING_TYPE;
    }


    /**
     * @return The name of the attribute
     */
    public String toString()
    {
        return this.getAttributeName();
    }


    /**
     * @return The default value of the attribute
     */
    public String getDefaultValue()
    {
        return this.defaultValue;
    }
}
