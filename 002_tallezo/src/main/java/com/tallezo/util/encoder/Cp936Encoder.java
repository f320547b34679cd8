package com.tallezo.util.encoder;

/**
 * Encoder for the Cp936 code page, handed on to the Java runtime's GBK charset.
 */
public class Cp936Encoder extends CharsetStringEncoder
{
    public Cp936Encoder()
    {
        super("Cp936", "GBK", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
