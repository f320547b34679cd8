package com.tallezo.util.encoder;

/**
 * Encoder for the Cp1258 code page, built from the table of the Cp1258Page code page.
 */
public class Cp1258Encoder extends SingleByteEncoder
{
    public Cp1258Encoder()
    {
        super("Cp1258");
    }
}
