package com.tallezo.util.encoder;

/**
 * Encoder for the MacChinsimp code page, handed on to the Java runtime's GB2312 charset.
 */
public class MacChinsimpEncoder extends CharsetStringEncoder
{
    public MacChinsimpEncoder()
    {
        super("MacChinsimp", "GB2312", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
