package com.tallezo.util.encoder;

/**
 * Encoder for the Cp874 code page, built from the table of the Cp874Page code page.
 */
public class Cp874Encoder extends SingleByteEncoder
{
    public Cp874Encoder()
    {
        super("Cp874");
    }
}
