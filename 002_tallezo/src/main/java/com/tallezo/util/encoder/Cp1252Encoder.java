package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1252 code page, built from the table of the Cp1252Page code page.
 */
public class Cp1252Encoder extends SingleByteEncoder
{
    public Cp1252Encoder()
    {
        super("Cp1252");
    }
}
