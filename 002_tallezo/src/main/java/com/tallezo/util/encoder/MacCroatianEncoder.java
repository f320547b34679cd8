package com.tallezo.util.encoder;

/**
 * Encoder for the MacCroatian code page, handed on to the Java runtime's x-MacCroatian charset.
 */
public class MacCroatianEncoder extends CharsetStringEncoder
{
    public MacCroatianEncoder()
    {
        super("MacCroatian", "x-MacCroatian", AbstractStringEncoder.SINGLE_BYTE);
    }
}
