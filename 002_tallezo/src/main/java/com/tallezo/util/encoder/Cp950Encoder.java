package com.tallezo.util.encoder;

/**
 * Encoder for the Cp950 code page, handed on to the Java runtime's x-windows-950 charset.
 */
public class Cp950Encoder extends CharsetStringEncoder
{
    public Cp950Encoder()
    {
        super("Cp950", "x-windows-950", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
