package com.tallezo.util.encoder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KernelEncoderTest {

    /** Kernel text through code-page encoders, both ways. */
    @Test
    void encodesKernelTextIntoTheBytesOfTheCodePageAndBack() {
        // Cp1252 by its page table: e-acute is 0xE9, the euro sign 0x80.
        KernelEncoder cp1252 = new KernelEncoder(new Cp1252Encoder());
        String sent = cp1252.fromUnicode("\"caf\u00e9 \u20ac\"");
        assertEquals("\"caf\u00e9 \u0080\"", sent);
        assertEquals("\"caf\u00e9 \u20ac\"", cp1252.toUnicode(sent));

        // Cp1251 through the JDK charset: Cyrillic Zhe is 0xC6.
        KernelEncoder cp1251 = new KernelEncoder(new Cp1251Encoder());
        assertEquals("\"\u00c6\"", cp1251.fromUnicode("\"\u0416\""));
        assertEquals("\"\u0416\"", cp1251.toUnicode("\"\u00c6\""));

        // Shift-JIS: one character, two bytes.
        KernelEncoder sjis = new KernelEncoder(new ShiftJISEncoder());
        assertEquals("\"\u008a\u00bf\"", sjis.fromUnicode("\"\u6f22\""));
        assertEquals("\"\u6f22\"", sjis.toUnicode("\"\u008a\u00bf\""));

        // UTF-8 (the kernel encoder off Windows): a character beyond 0xFFFF comes back whole
        KernelEncoder utf8 = new KernelEncoder(new UTF8Encoder());
        assertEquals("\"\ud83d\ude00 \ud835\udd38\"", utf8.toUnicode(utf8.fromUnicode("\"\ud83d\ude00 \ud835\udd38\"")));
    }

    @Test
    void aCharacterThePageCannotHoldIsSentAsANumericEscapeAndAMathCharacterByName() {
        KernelEncoder cp1252 = new KernelEncoder(new Cp1252Encoder());
        assertFalse(cp1252.canEncodeCharacter('\u0416'));
        assertEquals(1, new Cp1252Encoder().canEncodeUpTo("a\u0416b"));
        assertEquals("\"&#1046;\"", cp1252.fromUnicode("\"\u0416\""));
        assertEquals("\"\u0416\"", cp1252.toUnicode("\"&#1046;\""));
        assertEquals("\"&alpha;\"", cp1252.fromUnicode("\"\u03b1\""));
    }

    @Test
    void nonAsciiNamesOutsideStringsAreBackquoted() {
        KernelEncoder cp1252 = new KernelEncoder(new Cp1252Encoder());
        assertEquals("`caf\u00e9`+1", cp1252.fromUnicode("caf\u00e9+1"));
        assertTrue(new UTF8Encoder().canEncodeCharacter('\u0416'));
    }
}
