package com.tallezo.util.encoder;

/**
 * Encoder for the MacTurkish code page, built from the table of the MacTurkishPage code page.
 */
public class MacTurkishEncoder extends SingleByteEncoder
{
    public MacTurkishEncoder()
    {
        super("MacTurkish");
    }
}
