package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1253 code page, handed on to the Java runtime's windows-1253 charset.
 */
public class Cp1253Encoder extends CharsetStringEncoder
{
    public Cp1253Encoder()
    {
        super("Cp1253", "windows-1253", AbstractStringEncoder.SINGLE_BYTE);
    }
}
