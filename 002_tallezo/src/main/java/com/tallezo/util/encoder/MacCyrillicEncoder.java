package com.tallezo.util.encoder;

/**
 * Encoder for the MacCyrillic code page, handed on to the Java runtime's x-MacCyrillic charset.
 */
public class MacCyrillicEncoder extends CharsetStringEncoder
{
    public MacCyrillicEncoder()
    {
        super("MacCyrillic", "x-MacCyrillic", AbstractStringEncoder.SINGLE_BYTE);
    }
}
