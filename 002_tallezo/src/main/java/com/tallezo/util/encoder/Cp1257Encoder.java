package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1257 code page, handed on to the Java runtime's windows-1257 charset.
 */
public class Cp1257Encoder extends CharsetStringEncoder
{
    public Cp1257Encoder()
    {
        super("Cp1257", "windows-1257", AbstractStringEncoder.SINGLE_BYTE);
    }
}
