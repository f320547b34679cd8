package com.tallezo.util.encoder;

/**
 * Encoder for the MacRomanian code page, handed on to the Java runtime's x-MacRomania charset.
 */
public class MacRomanianEncoder extends CharsetStringEncoder
{
    public MacRomanianEncoder()
    {
        super("MacRomanian", "x-MacRomania", AbstractStringEncoder.SINGLE_BYTE);
    }
}
