package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1256 code page, built from the table of the Cp1256Page code page.
 */
public class Cp1256Encoder extends SingleByteEncoder
{
    public Cp1256Encoder()
    {
        super("Cp1256");
    }
}
