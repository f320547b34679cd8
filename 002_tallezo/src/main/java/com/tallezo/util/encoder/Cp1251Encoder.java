package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1251 code page, handed on to the Java runtime's windows-1251 charset.
 */
public class Cp1251Encoder extends CharsetStringEncoder
{
    public Cp1251Encoder()
    {
        super("Cp1251", "windows-1251", AbstractStringEncoder.SINGLE_BYTE);
    }
}
