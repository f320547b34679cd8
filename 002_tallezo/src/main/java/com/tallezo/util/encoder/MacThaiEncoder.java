package com.tallezo.util.encoder;

/**
 * Encoder for the MacThai code page, handed on to the Java runtime's x-MacThai charset.
 */
public class MacThaiEncoder extends CharsetStringEncoder
{
    public MacThaiEncoder()
    {
        super("MacThai", "x-MacThai", AbstractStringEncoder.SINGLE_BYTE);
    }
}
