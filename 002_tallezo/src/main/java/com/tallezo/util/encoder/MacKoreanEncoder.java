package com.tallezo.util.encoder;

/**
 * Encoder for the MacKorean code page, handed on to the Java runtime's EUC-KR charset.
 */
public class MacKoreanEncoder extends CharsetStringEncoder
{
    public MacKoreanEncoder()
    {
        super("MacKorean", "EUC-KR", AbstractStringEncoder.DOUBLE_BYTE);
    }
}
