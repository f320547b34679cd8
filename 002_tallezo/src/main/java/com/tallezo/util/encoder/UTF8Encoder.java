package com.tallezo.util.encoder;

/**
 * Holds UTF-8 bytes one per char, each in the range 0–255. The mapping between bytes and chars
 * goes through ISO-8859-1.
 */
public class UTF8Encoder extends AbstractStringEncoder
{

    public UTF8Encoder()
    {
        super("UTF-8");
    }

    /**
     * Load conversion information, if necessary.
     */
    @Override
    protected void initialize()
    {
    }


    @Override
    public int[] fromUnicode(int[] unicodeValues)
    {
        // Values are cast to char, so anything above 0xFFFF loses its high bits before conversion.
        String s = intArrayToString(unicodeValues);
        s = fromUnicode(s);
        return stringToIntArray(s);
    }


    @Override
    public int[] toUnicode(int[] encodedValues)
    {
        String s = intArrayToString(encodedValues);
        s = toUnicode(s);
        return stringToIntArray(s);
    }


    private int[] stringToIntArray(String s)
    {
        int [] values = new int[s.length()];
        for (int j = 0; j < values.length; j++)
        {
            values[j] = s.charAt(j);
        }
        return values;
    }


    private String intArrayToString(int [] array)
    {
        StringBuffer builder = new StringBuffer();
        for (int i = 0; i < array.length; i++)
        {
            builder.append((char)array[i]);
        }

        return builder.toString();
    }


    @Override
    public String fromUnicode(String unicodeString)
    {
        return convertUnicodeToUtf8(unicodeString);
    }


    @Override
    public String toUnicode(String encodedString)
    {
        return convertUtf8ToUnicode(encodedString);
    }


    @Override
    public boolean canEncodeCharacter(char unicodeChar)
    {
        // UTF-8 encodes any Unicode character, but not half of a surrogate pair on its own
        return !Character.isSurrogate(unicodeChar);
    }


    @Override
    public int canEncodeUpTo(String unicodeString)
    {
        // UTF-8 encoding is capable of fully encoding any Unicode character
        return -1;
    }


    @Override
    public int getType()
    {
        return AbstractStringEncoder.SINGLE_BYTE;
    }

    /**
     * Page names in the font file where the encodings are stored;
     * this encoding has none.
     *
     * @return the page names for this encoding
     */
    @Override
    protected String[] getPageRefs ()
    {
        return null;
    }



    /**
     * Decodes a string whose characters hold UTF-8 bytes into Unicode.
     *
     * @param string the UTF-8 bytes, one per character
     * @return the decoded string, or null on a null input or a failure
     */
    public static String convertUtf8ToUnicode(String string)
    {
        String conversion = null;
        if (string != null)
        {
            try
            {
                // ISO-8859-1 turns each char 0–255 into the byte of the same value. Chars above
                // 0xFF become '?' (63).
                byte[] source = string.getBytes("ISO8859-1");
                // Malformed UTF-8 decodes to U+FFFD instead of throwing. The bytes 0xC3 0xA9
                // decode to U+00E9.
                conversion = new String(source, "UTF-8");
            }
            catch (Exception e)
            {
            }
        }

        return conversion;
    }

    /**
     * Encodes a Unicode string as UTF-8 bytes, one per character.
     *
     * @param string the Unicode string
     * @return the encoded string, or null on a null input or a failure
     */
    public static String convertUnicodeToUtf8(String string)
    {
        byte[] conversion = null;
        String reply = null;
        if (string != null)
        {
            try
            {
                // U+00E9 becomes the two bytes 0xC3 0xA9, which come back as two chars. The output
                // can be longer than the input.
                conversion = string.getBytes("UTF-8");
                reply = new String(conversion, "ISO8859-1");
            }
            catch (Exception e)
            {
            }
        }

        return reply;
    }
}
