package com.tallezo.util.encoder;

/**
 * Encoder for the MacGreek code page, built from the table of the MacGreekPage code page.
 */
public class MacGreekEncoder extends SingleByteEncoder
{
    public MacGreekEncoder()
    {
        super("MacGreek");
    }
}
