/*
 * Converts between Unicode and the code page through a java.nio Charset looked up by name at
 * construction. toUnicode narrows each char of the encoded string to a byte and decodes the bytes;
 * fromUnicode encodes one char at a time and spreads the resulting bytes into chars 0..255,
 * writing '?' for any char the charset cannot encode. The int[] methods go through the String
 * methods by way of toString and toIntArray. Each encoding call makes its own CharsetEncoder, so
 * calls share no encoder state.
 */
package com.tallezo.util.encoder;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;

/**
 * Parent of the encoders whose code page has no table among the code page
 * classes: the conversion is handed on to the Java runtime's charset of the
 * same code page. As with the table-driven encoders, an encoded string holds
 * one byte value (0..255) in each char.
 */
public abstract class CharsetStringEncoder extends AbstractStringEncoder
{
    private static final char UNKNOWN_CHAR = '?';

    private Charset charset;

    private int type;

    protected CharsetStringEncoder(String name, String charsetName, int type)
    {
        super(name);
        // Charset.forName throws for a name the runtime does not know, so a subclass that names a
        // missing charset fails at construction.
        this.charset = Charset.forName(charsetName);
        this.type = type;
    }

    @Override
    protected void initialize()
    {
    }

    @Override
    public String toUnicode(String encodedString)
    {
        byte[] bytes = new byte[encodedString.length()];
        for (int i = 0; i < bytes.length; i++)
        {
            // The cast keeps the low 8 bits: char 0xC8 becomes byte -56, which the charset reads
            // as 0xC8 again.
            bytes[i] = (byte)encodedString.charAt(i);
        }
        return new String(bytes, this.charset);
    }

    @Override
    public String fromUnicode(String unicodeString)
    {
        CharsetEncoder encoder = this.charset.newEncoder();
        StringBuffer encoded = new StringBuffer(unicodeString.length());
        for (int i = 0; i < unicodeString.length(); i++)
        {
            char ch = unicodeString.charAt(i);
            // canEncode(char) is false for a lone surrogate, so a character outside the BMP
            // becomes two '?'.
            if (!encoder.canEncode(ch))
            {
                encoded.append(UNKNOWN_CHAR);
                continue;
            }
            try
            {
                ByteBuffer bytes = encoder.encode(CharBuffer.wrap(new char[] { ch }));
                while (bytes.hasRemaining())
                {
                    // A double-byte charset yields two bytes for one char, and each is stored as
                    // its own char; the & 0xFF turns byte -56 into 200.
                    encoded.append((char)(bytes.get() & 0xFF));
                }
            }
            catch (java.nio.charset.CharacterCodingException e)
            {
                encoded.append(UNKNOWN_CHAR);
            }
        }
        return encoded.toString();
    }

    @Override
    public int[] toUnicode(int[] encodedValues)
    {
        // Each int is cast to char, so only its low 16 bits count.
        return toIntArray(toUnicode(toString(encodedValues)));
    }

    @Override
    public int[] fromUnicode(int[] unicodeValues)
    {
        return toIntArray(fromUnicode(toString(unicodeValues)));
    }

    @Override
    public boolean canEncodeCharacter(char unicodeChar)
    {
        return this.charset.newEncoder().canEncode(unicodeChar);
    }

    @Override
    public int canEncodeUpTo(String unicodeString)
    {
        CharsetEncoder encoder = this.charset.newEncoder();
        for (int i = 0; i < unicodeString.length(); i++)
        {
            if (!encoder.canEncode(unicodeString.charAt(i)))
            {
                return i;
            }
        }
        // -1 means every char can be encoded, and an empty string also gives -1.
        return -1;
    }

    @Override
    public int getType()
    {
        return this.type;
    }

    @Override
    protected String[] getPageRefs()
    {
        return (String[])null;
    }

    private static String toString(int[] values)
    {
        StringBuffer s = new StringBuffer(values.length);
        for (int i = 0; i < values.length; i++)
        {
            s.append((char)values[i]);
        }
        return s.toString();
    }

    private static int[] toIntArray(String s)
    {
        int[] values = new int[s.length()];
        for (int i = 0; i < values.length; i++)
        {
            values[i] = s.charAt(i);
        }
        return values;
    }
}
