package com.tallezo.util.encoder;

/**
 * Encoder for the ShiftJIS code page, handed on to the Java runtime's windows-31j charset.
 */
public class ShiftJISEncoder extends CharsetStringEncoder
{
    public ShiftJISEncoder()
    {
        super("ShiftJIS", "windows-31j", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
