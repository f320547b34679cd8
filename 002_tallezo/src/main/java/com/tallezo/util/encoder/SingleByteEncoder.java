package com.tallezo.util.encoder;

/**
 * An encoder which can convert strings between an 8-bit encoding schemes
 * (i.e. 1252 or 88591) and Unicode.
 */
public class SingleByteEncoder extends AbstractStringEncoder
{

    /**
     * The name is handed to the base class. Both string conversions go through the int[] overloads
     * it provides.
     */
    protected SingleByteEncoder(String name)
    {
        super(name);
    }

    @Override
    public String toUnicode(String source)
    {
        //
        // The conversion operates on arrays of integers, so the string
        // is transformed into such an array and back.
        //
        
        // Convert the string into an array of integers where each integer
        // represents the same value as its corresponding character in the
        // source string.
        int[] encodedValues = new int[source.length()];
        // Each UTF-16 code unit becomes one int on its own. Surrogate pairs are not combined.
        for (int i = 0; i < source.length(); i++)
        {
            encodedValues[i] = source.charAt(i);
        }
        
        // Apply the transform to the array of integers.
        int[] unicodeValues = toUnicode(encodedValues);
        
        // Create a new string based on the converted array of integers.
        StringBuffer unicodeString = new StringBuffer(unicodeValues.length);
        for (int i = 0; i < unicodeValues.length; i++)
        {
            // The cast keeps only the low 16 bits of each converted value.
            unicodeString.append((char)unicodeValues[i]);
        }

        // Finally, return the converted string back to the caller.
        return unicodeString.toString();
    }


    @Override
    public String fromUnicode(String source)
    {
        int[] unicodeValues = new int[source.length()];
        for (int i = 0; i < unicodeValues.length; i++)
        {
            unicodeValues[i] = source.charAt(i);
        }
        
        
        int[] encodedValues = fromUnicode(unicodeValues);
        
        StringBuffer encodedString = new StringBuffer(encodedValues.length);
        for (int i = 0; i < encodedValues.length; i++)
        {
            encodedString.append((char)encodedValues[i]);
        }
        return encodedString.toString();
    }

    @Override
    public int getType()
    {
        return AbstractStringEncoder.SINGLE_BYTE;
    }


    @Override
    protected String[] getPageRefs()
    {
        // Returns one empty page name rather than null, unlike the other encoders here.
        return new String[] { "" };
    }
}
