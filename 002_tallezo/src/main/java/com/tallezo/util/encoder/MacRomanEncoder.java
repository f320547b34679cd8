package com.tallezo.util.encoder;

/**
 * Encoder for the MacRoman code page, handed on to the Java runtime's x-MacRoman charset.
 */
public class MacRomanEncoder extends CharsetStringEncoder
{
    public MacRomanEncoder()
    {
        super("MacRoman", "x-MacRoman", AbstractStringEncoder.SINGLE_BYTE);
    }
}
