package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1254 code page, built from the table of the Cp1254Page code page.
 */
public class Cp1254Encoder extends SingleByteEncoder
{
    public Cp1254Encoder()
    {
        super("Cp1254");
    }
}
