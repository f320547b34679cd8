package com.tallezo.util.encoder;

/**
 * Encoder for the MacIceland code page, handed on to the Java runtime's x-MacIceland charset.
 */
public class MacIcelandEncoder extends CharsetStringEncoder
{
    public MacIcelandEncoder()
    {
        super("MacIceland", "x-MacIceland", AbstractStringEncoder.SINGLE_BYTE);
    }
}
