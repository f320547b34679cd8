package com.tallezo.util.encoder;

/**
 * Encoder for the MacCenteuro code page, handed on to the Java runtime's x-MacCentralEurope charset.
 */
public class MacCenteuroEncoder extends CharsetStringEncoder
{
    public MacCenteuroEncoder()
    {
        super("MacCenteuro", "x-MacCentralEurope", AbstractStringEncoder.SINGLE_BYTE);
    }
}
