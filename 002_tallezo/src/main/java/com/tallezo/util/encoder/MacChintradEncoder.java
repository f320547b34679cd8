package com.tallezo.util.encoder;

/**
 * Encoder for the MacChintrad code page, handed on to the Java runtime's Big5 charset.
 */
public class MacChintradEncoder extends CharsetStringEncoder
{
    public MacChintradEncoder()
    {
        super("MacChintrad", "Big5", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
