package com.tallezo.util.encoder;

/**
 * Encoder for the Cp949 code page, handed on to the Java runtime's x-windows-949 charset.
 */
public class Cp949Encoder extends CharsetStringEncoder
{
    public Cp949Encoder()
    {
        super("Cp949", "x-windows-949", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
