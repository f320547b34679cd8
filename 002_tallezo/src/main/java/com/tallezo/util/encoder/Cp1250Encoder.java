package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1250 code page, handed on to the Java runtime's windows-1250 charset.
 */
public class Cp1250Encoder extends CharsetStringEncoder
{
    public Cp1250Encoder()
    {
        super("Cp1250", "windows-1250", AbstractStringEncoder.SINGLE_BYTE);
    }
}
