package com.tallezo.util.encoder;

public class GreekStringEncoder extends AbstractStringEncoder
{

    protected GreekStringEncoder(String name)
    {
        super(name);
    }


    /**
     * Converts a string from the given encoding scheme into a
     * unicode string.
     *
     * @param value the string to convert.
     *
     * @return the unicode representation of the string.
     */
    @Override
    public String toUnicode(String value)
    {
        return null;
    }


    /**
     * Converts a unicode string into the given encoding scheme.
     *
     * @param value the unicode string to convert.
     *
     * @return the encoded representation of the string.
     */
    @Override
    public String fromUnicode(String value)
    {
        return null;
    }


    public static String rtfEncode(String source)
    {    
        StringBuffer result = new StringBuffer();
        int size = source.length();

        boolean isoEncode = false;

        // Only characters from 256 up to 912 (0x390), or above the Greek block (0x3FF), trigger the
        // DefaultEncoder pass; Greek from 913 (0x391) is left for the offset below.
        for (int i = 0; i < size; ++i)
        {
            // If this character is outside the iso-8859-1 character set, but not in the 
            // Greek character set... encode it.
            if ((source.charAt(i) > 255 && source.charAt(i) < 913) || source.charAt(i) > 1023)
            {
                isoEncode = true;
                break;
            }
        }

        if (isoEncode)
        {
            DefaultEncoder encoder = new DefaultEncoder();
            // DefaultEncoder.fromUnicode keeps the length, so size is still valid for the new
            // source.
            source = encoder.fromUnicode(source);
        }

        for (int i = 0; i < size; ++i)
        {
            char ch = source.charAt(i);
            if (ch >= 913 && ch <= 1023)
            {
                // The offset moves 913 to 193 (0xC1); 945 becomes 945 - 913 + 193 = 225, written
                // as \'e1.
                int convertedCH = (ch - 913) + 193;
                result.append("\\'");
                result.append(Integer.toHexString(convertedCH));
            }
            else if (ch > 127)
            {
                result.append("\\u");
                result.append((int) ch);
                result.append('?');
            }
            else
                result.append(ch);
        }

        return result.toString();
    }


    /**
     * Indicates whether the StringEncoder object deals with single
     * byte encoding values or double byte encoding values.
     *
     * @return AbstractStringEncoder.SINGLE_BYTE
     */
    @Override
    public int getType()
    {
        return AbstractStringEncoder.SINGLE_BYTE;
    }



    /**
     * Returns the collection of code pages that are associated with this
     * encoding.
     *
     * @return null since there are no code pages associated with
     *         a null encoding.
     */
    @Override
    protected String[] getPageRefs()
    {
        return (String[]) null;
    }

}
