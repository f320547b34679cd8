package com.tallezo.util.encoder;

/**
 * Encoder for the MacJapanese code page, handed on to the Java runtime's Shift_JIS charset.
 */
public class MacJapaneseEncoder extends CharsetStringEncoder
{
    public MacJapaneseEncoder()
    {
        super("MacJapanese", "Shift_JIS", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
