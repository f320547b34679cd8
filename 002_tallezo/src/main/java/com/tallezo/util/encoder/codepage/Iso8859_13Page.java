package com.tallezo.util.encoder.codepage;

/**
 * Table-driven code page for ISO 8859-13, a single-byte character set in which every byte value
 * 0x00 to 0xFF has a character. Bytes 0x00 to 0x9F map to the code point with the same number,
 * covering ASCII and the C0 and C1 controls. From 0xA0 up, about half the bytes still match
 * Latin-1, such as 0xA9 to U+00A9 and 0xD7 to U+00D7. The rest are moved to Baltic Latin letters
 * and typographic quotation marks. For example, 0xA1 maps to U+201D, 0xC0 maps to U+0104, and 0xFF
 * maps to U+2019. Some Latin-1 letters are kept but placed at other bytes: 0xA8 maps to U+00D8 and
 * 0xBF maps to U+00E6. No two bytes in the table share a code point, so looking a code point up in
 * the other direction has at most one matching byte. Every code point in the table is at most
 * U+201E, so each fits in a single Java char without a surrogate pair.
 */
public class Iso8859_13Page extends AbstractCodePage
{
    // Pairs of (code page byte, Unicode code point)
    private static final int[] map = {
          0x00000, 0x00000, // UNICODE <control>
          0x00001, 0x00001, // UNICODE <control>
          0x00002, 0x00002, // UNICODE <control>
          0x00003, 0x00003, // UNICODE <control>
          0x00004, 0x00004, // UNICODE <control>
          0x00005, 0x00005, // UNICODE <control>
          0x00006, 0x00006, // UNICODE <control>
          0x00007, 0x00007, // UNICODE <control>
          0x00008, 0x00008, // UNICODE <control>
          0x00009, 0x00009, // UNICODE <control>
          0x0000a, 0x0000a, // UNICODE <control>
          0x0000b, 0x0000b, // UNICODE <control>
          0x0000c, 0x0000c, // UNICODE <control>
          0x0000d, 0x0000d, // UNICODE <control>
          0x0000e, 0x0000e, // UNICODE <control>
          0x0000f, 0x0000f, // UNICODE <control>
          0x00010, 0x00010, // UNICODE <control>
          0x00011, 0x00011, // UNICODE <control>
          0x00012, 0x00012, // UNICODE <control>
          0x00013, 0x00013, // UNICODE <control>
          0x00014, 0x00014, // UNICODE <control>
          0x00015, 0x00015, // UNICODE <control>
          0x00016, 0x00016, // UNICODE <control>
          0x00017, 0x00017, // UNICODE <control>
          0x00018, 0x00018, // UNICODE <control>
          0x00019, 0x00019, // UNICODE <control>
          0x0001a, 0x0001a, // UNICODE <control>
          0x0001b, 0x0001b, // UNICODE <control>
          0x0001c, 0x0001c, // UNICODE <control>
          0x0001d, 0x0001d, // UNICODE <control>
          0x0001e, 0x0001e, // UNICODE <control>
          0x0001f, 0x0001f, // UNICODE <control>
          0x00020, 0x00020, // UNICODE SPACE
          0x00021, 0x00021, // UNICODE EXCLAMATION MARK
          0x00022, 0x00022, // UNICODE QUOTATION MARK
          0x00023, 0x00023, // UNICODE NUMBER SIGN
          0x00024, 0x00024, // UNICODE DOLLAR SIGN
          0x00025, 0x00025, // UNICODE PERCENT SIGN
          0x00026, 0x00026, // UNICODE AMPERSAND
          0x00027, 0x00027, // UNICODE APOSTROPHE
          0x00028, 0x00028, // UNICODE LEFT PARENTHESIS
          0x00029, 0x00029, // UNICODE RIGHT PARENTHESIS
          0x0002a, 0x0002a, // UNICODE ASTERISK
          0x0002b, 0x0002b, // UNICODE PLUS SIGN
          0x0002c, 0x0002c, // UNICODE COMMA
          0x0002d, 0x0002d, // UNICODE HYPHEN-MINUS
          0x0002e, 0x0002e, // UNICODE FULL STOP
          0x0002f, 0x0002f, // UNICODE SOLIDUS
          0x00030, 0x00030, // UNICODE DIGIT ZERO
          0x00031, 0x00031, // UNICODE DIGIT ONE
          0x00032, 0x00032, // UNICODE DIGIT TWO
          0x00033, 0x00033, // UNICODE DIGIT THREE
          0x00034, 0x00034, // UNICODE DIGIT FOUR
          0x00035, 0x00035, // UNICODE DIGIT FIVE
          0x00036, 0x00036, // UNICODE DIGIT SIX
          0x00037, 0x00037, // UNICODE DIGIT SEVEN
          0x00038, 0x00038, // UNICODE DIGIT EIGHT
          0x00039, 0x00039, // UNICODE DIGIT NINE
          0x0003a, 0x0003a, // UNICODE COLON
          0x0003b, 0x0003b, // UNICODE SEMICOLON
          0x0003c, 0x0003c, // UNICODE LESS-THAN SIGN
          0x0003d, 0x0003d, // UNICODE EQUALS SIGN
          0x0003e, 0x0003e, // UNICODE GREATER-THAN SIGN
          0x0003f, 0x0003f, // UNICODE QUESTION MARK
          0x00040, 0x00040, // UNICODE COMMERCIAL AT
          0x00041, 0x00041, // UNICODE LATIN CAPITAL LETTER A
          0x00042, 0x00042, // UNICODE LATIN CAPITAL LETTER B
          0x00043, 0x00043, // UNICODE LATIN CAPITAL LETTER C
          0x00044, 0x00044, // UNICODE LATIN CAPITAL LETTER D
          0x00045, 0x00045, // UNICODE LATIN CAPITAL LETTER E
          0x00046, 0x00046, // UNICODE LATIN CAPITAL LETTER F
          0x00047, 0x00047, // UNICODE LATIN CAPITAL LETTER G
          0x00048, 0x00048, // UNICODE LATIN CAPITAL LETTER H
          0x00049, 0x00049, // UNICODE LATIN CAPITAL LETTER I
          0x0004a, 0x0004a, // UNICODE LATIN CAPITAL LETTER J
          0x0004b, 0x0004b, // UNICODE LATIN CAPITAL LETTER K
          0x0004c, 0x0004c, // UNICODE LATIN CAPITAL LETTER L
          0x0004d, 0x0004d, // UNICODE LATIN CAPITAL LETTER M
          0x0004e, 0x0004e, // UNICODE LATIN CAPITAL LETTER N
          0x0004f, 0x0004f, // UNICODE LATIN CAPITAL LETTER O
          0x00050, 0x00050, // UNICODE LATIN CAPITAL LETTER P
          0x00051, 0x00051, // UNICODE LATIN CAPITAL LETTER Q
          0x00052, 0x00052, // UNICODE LATIN CAPITAL LETTER R
          0x00053, 0x00053, // UNICODE LATIN CAPITAL LETTER S
          0x00054, 0x00054, // UNICODE LATIN CAPITAL LETTER T
          0x00055, 0x00055, // UNICODE LATIN CAPITAL LETTER U
          0x00056, 0x00056, // UNICODE LATIN CAPITAL LETTER V
          0x00057, 0x00057, // UNICODE LATIN CAPITAL LETTER W
          0x00058, 0x00058, // UNICODE LATIN CAPITAL LETTER X
          0x00059, 0x00059, // UNICODE LATIN CAPITAL LETTER Y
          0x0005a, 0x0005a, // UNICODE LATIN CAPITAL LETTER Z
          0x0005b, 0x0005b, // UNICODE LEFT SQUARE BRACKET
          0x0005c, 0x0005c, // UNICODE REVERSE SOLIDUS
          0x0005d, 0x0005d, // UNICODE RIGHT SQUARE BRACKET
          0x0005e, 0x0005e, // UNICODE CIRCUMFLEX ACCENT
          0x0005f, 0x0005f, // UNICODE LOW LINE
          0x00060, 0x00060, // UNICODE GRAVE ACCENT
          0x00061, 0x00061, // UNICODE LATIN SMALL LETTER A
          0x00062, 0x00062, // UNICODE LATIN SMALL LETTER B
          0x00063, 0x00063, // UNICODE LATIN SMALL LETTER C
          0x00064, 0x00064, // UNICODE LATIN SMALL LETTER D
          0x00065, 0x00065, // UNICODE LATIN SMALL LETTER E
          0x00066, 0x00066, // UNICODE LATIN SMALL LETTER F
          0x00067, 0x00067, // UNICODE LATIN SMALL LETTER G
          0x00068, 0x00068, // UNICODE LATIN SMALL LETTER H
          0x00069, 0x00069, // UNICODE LATIN SMALL LETTER I
          0x0006a, 0x0006a, // UNICODE LATIN SMALL LETTER J
          0x0006b, 0x0006b, // UNICODE LATIN SMALL LETTER K
          0x0006c, 0x0006c, // UNICODE LATIN SMALL LETTER L
          0x0006d, 0x0006d, // UNICODE LATIN SMALL LETTER M
          0x0006e, 0x0006e, // UNICODE LATIN SMALL LETTER N
          0x0006f, 0x0006f, // UNICODE LATIN SMALL LETTER O
          0x00070, 0x00070, // UNICODE LATIN SMALL LETTER P
          0x00071, 0x00071, // UNICODE LATIN SMALL LETTER Q
          0x00072, 0x00072, // UNICODE LATIN SMALL LETTER R
          0x00073, 0x00073, // UNICODE LATIN SMALL LETTER S
          0x00074, 0x00074, // UNICODE LATIN SMALL LETTER T
          0x00075, 0x00075, // UNICODE LATIN SMALL LETTER U
          0x00076, 0x00076, // UNICODE LATIN SMALL LETTER V
          0x00077, 0x00077, // UNICODE LATIN SMALL LETTER W
          0x00078, 0x00078, // UNICODE LATIN SMALL LETTER X
          0x00079, 0x00079, // UNICODE LATIN SMALL LETTER Y
          0x0007a, 0x0007a, // UNICODE LATIN SMALL LETTER Z
          0x0007b, 0x0007b, // UNICODE LEFT CURLY BRACKET
          0x0007c, 0x0007c, // UNICODE VERTICAL LINE
          0x0007d, 0x0007d, // UNICODE RIGHT CURLY BRACKET
          0x0007e, 0x0007e, // UNICODE TILDE
          0x0007f, 0x0007f, // UNICODE <control>
          0x00080, 0x00080, // UNICODE <control>
          0x00081, 0x00081, // UNICODE <control>
          0x00082, 0x00082, // UNICODE <control>
          0x00083, 0x00083, // UNICODE <control>
          0x00084, 0x00084, // UNICODE <control>
          0x00085, 0x00085, // UNICODE <control>
          0x00086, 0x00086, // UNICODE <control>
          0x00087, 0x00087, // UNICODE <control>
          0x00088, 0x00088, // UNICODE <control>
          0x00089, 0x00089, // UNICODE <control>
          0x0008a, 0x0008a, // UNICODE <control>
          0x0008b, 0x0008b, // UNICODE <control>
          0x0008c, 0x0008c, // UNICODE <control>
          0x0008d, 0x0008d, // UNICODE <control>
          0x0008e, 0x0008e, // UNICODE <control>
          0x0008f, 0x0008f, // UNICODE <control>
          0x00090, 0x00090, // UNICODE <control>
          0x00091, 0x00091, // UNICODE <control>
          0x00092, 0x00092, // UNICODE <control>
          0x00093, 0x00093, // UNICODE <control>
          0x00094, 0x00094, // UNICODE <control>
          0x00095, 0x00095, // UNICODE <control>
          0x00096, 0x00096, // UNICODE <control>
          0x00097, 0x00097, // UNICODE <control>
          0x00098, 0x00098, // UNICODE <control>
          0x00099, 0x00099, // UNICODE <control>
          0x0009a, 0x0009a, // UNICODE <control>
          0x0009b, 0x0009b, // UNICODE <control>
          0x0009c, 0x0009c, // UNICODE <control>
          0x0009d, 0x0009d, // UNICODE <control>
          0x0009e, 0x0009e, // UNICODE <control>
          0x0009f, 0x0009f, // UNICODE <control>
          0x000a0, 0x000a0, // UNICODE NO-BREAK SPACE
          0x000a1, 0x0201d, // UNICODE RIGHT DOUBLE QUOTATION MARK
          0x000a2, 0x000a2, // UNICODE CENT SIGN
          0x000a3, 0x000a3, // UNICODE POUND SIGN
          0x000a4, 0x000a4, // UNICODE CURRENCY SIGN
          0x000a5, 0x0201e, // UNICODE DOUBLE LOW-9 QUOTATION MARK
          0x000a6, 0x000a6, // UNICODE BROKEN BAR
          0x000a7, 0x000a7, // UNICODE SECTION SIGN
          0x000a8, 0x000d8, // UNICODE LATIN CAPITAL LETTER O WITH STROKE
          0x000a9, 0x000a9, // UNICODE COPYRIGHT SIGN
          0x000aa, 0x00156, // UNICODE LATIN CAPITAL LETTER R WITH CEDILLA
          0x000ab, 0x000ab, // UNICODE LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
          0x000ac, 0x000ac, // UNICODE NOT SIGN
          0x000ad, 0x000ad, // UNICODE SOFT HYPHEN
          0x000ae, 0x000ae, // UNICODE REGISTERED SIGN
          0x000af, 0x000c6, // UNICODE LATIN CAPITAL LETTER AE
          0x000b0, 0x000b0, // UNICODE DEGREE SIGN
          0x000b1, 0x000b1, // UNICODE PLUS-MINUS SIGN
          0x000b2, 0x000b2, // UNICODE SUPERSCRIPT TWO
          0x000b3, 0x000b3, // UNICODE SUPERSCRIPT THREE
          0x000b4, 0x0201c, // UNICODE LEFT DOUBLE QUOTATION MARK
          0x000b5, 0x000b5, // UNICODE MICRO SIGN
          0x000b6, 0x000b6, // UNICODE PILCROW SIGN, PARAGRAPH SIGN
          0x000b7, 0x000b7, // UNICODE MIDDLE DOT
          0x000b8, 0x000f8, // UNICODE LATIN SMALL LETTER O WITH STROKE
          0x000b9, 0x000b9, // UNICODE SUPERSCRIPT ONE
          0x000ba, 0x00157, // UNICODE LATIN SMALL LETTER R WITH CEDILLA
          0x000bb, 0x000bb, // UNICODE RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
          0x000bc, 0x000bc, // UNICODE VULGAR FRACTION ONE QUARTER
          0x000bd, 0x000bd, // UNICODE VULGAR FRACTION ONE HALF
          0x000be, 0x000be, // UNICODE VULGAR FRACTION THREE QUARTERS
          0x000bf, 0x000e6, // UNICODE LATIN SMALL LETTER AE
          0x000c0, 0x00104, // UNICODE LATIN CAPITAL LETTER A WITH OGONEK
          0x000c1, 0x0012e, // UNICODE LATIN CAPITAL LETTER I WITH OGONEK
          0x000c2, 0x00100, // UNICODE LATIN CAPITAL LETTER A WITH MACRON
          0x000c3, 0x00106, // UNICODE LATIN CAPITAL LETTER C WITH ACUTE
          0x000c4, 0x000c4, // UNICODE LATIN CAPITAL LETTER A WITH DIAERESIS
          0x000c5, 0x000c5, // UNICODE LATIN CAPITAL LETTER A WITH RING ABOVE
          0x000c6, 0x00118, // UNICODE LATIN CAPITAL LETTER E WITH OGONEK
          0x000c7, 0x00112, // UNICODE LATIN CAPITAL LETTER E WITH MACRON
          0x000c8, 0x0010c, // UNICODE LATIN CAPITAL LETTER C WITH CARON
          0x000c9, 0x000c9, // UNICODE LATIN CAPITAL LETTER E WITH ACUTE
          0x000ca, 0x00179, // UNICODE LATIN CAPITAL LETTER Z WITH ACUTE
          0x000cb, 0x00116, // UNICODE LATIN CAPITAL LETTER E WITH DOT ABOVE
          0x000cc, 0x00122, // UNICODE LATIN CAPITAL LETTER G WITH CEDILLA
          0x000cd, 0x00136, // UNICODE LATIN CAPITAL LETTER K WITH CEDILLA
          0x000ce, 0x0012a, // UNICODE LATIN CAPITAL LETTER I WITH MACRON
          0x000cf, 0x0013b, // UNICODE LATIN CAPITAL LETTER L WITH CEDILLA
          0x000d0, 0x00160, // UNICODE LATIN CAPITAL LETTER S WITH CARON
          0x000d1, 0x00143, // UNICODE LATIN CAPITAL LETTER N WITH ACUTE
          0x000d2, 0x00145, // UNICODE LATIN CAPITAL LETTER N WITH CEDILLA
          0x000d3, 0x000d3, // UNICODE LATIN CAPITAL LETTER O WITH ACUTE
          0x000d4, 0x0014c, // UNICODE LATIN CAPITAL LETTER O WITH MACRON
          0x000d5, 0x000d5, // UNICODE LATIN CAPITAL LETTER O WITH TILDE
          0x000d6, 0x000d6, // UNICODE LATIN CAPITAL LETTER O WITH DIAERESIS
          0x000d7, 0x000d7, // UNICODE MULTIPLICATION SIGN
          0x000d8, 0x00172, // UNICODE LATIN CAPITAL LETTER U WITH OGONEK
          0x000d9, 0x00141, // UNICODE LATIN CAPITAL LETTER L WITH STROKE
          0x000da, 0x0015a, // UNICODE LATIN CAPITAL LETTER S WITH ACUTE
          0x000db, 0x0016a, // UNICODE LATIN CAPITAL LETTER U WITH MACRON
          0x000dc, 0x000dc, // UNICODE LATIN CAPITAL LETTER U WITH DIAERESIS
          0x000dd, 0x0017b, // UNICODE LATIN CAPITAL LETTER Z WITH DOT ABOVE
          0x000de, 0x0017d, // UNICODE LATIN CAPITAL LETTER Z WITH CARON
          0x000df, 0x000df, // UNICODE LATIN SMALL LETTER SHARP S
          0x000e0, 0x00105, // UNICODE LATIN SMALL LETTER A WITH OGONEK
          0x000e1, 0x0012f, // UNICODE LATIN SMALL LETTER I WITH OGONEK
          0x000e2, 0x00101, // UNICODE LATIN SMALL LETTER A WITH MACRON
          0x000e3, 0x00107, // UNICODE LATIN SMALL LETTER C WITH ACUTE
          0x000e4, 0x000e4, // UNICODE LATIN SMALL LETTER A WITH DIAERESIS
          0x000e5, 0x000e5, // UNICODE LATIN SMALL LETTER A WITH RING ABOVE
          0x000e6, 0x00119, // UNICODE LATIN SMALL LETTER E WITH OGONEK
          0x000e7, 0x00113, // UNICODE LATIN SMALL LETTER E WITH MACRON
          0x000e8, 0x0010d, // UNICODE LATIN SMALL LETTER C WITH CARON
          0x000e9, 0x000e9, // UNICODE LATIN SMALL LETTER E WITH ACUTE
          0x000ea, 0x0017a, // UNICODE LATIN SMALL LETTER Z WITH ACUTE
          0x000eb, 0x00117, // UNICODE LATIN SMALL LETTER E WITH DOT ABOVE
          0x000ec, 0x00123, // UNICODE LATIN SMALL LETTER G WITH CEDILLA
          0x000ed, 0x00137, // UNICODE LATIN SMALL LETTER K WITH CEDILLA
          0x000ee, 0x0012b, // UNICODE LATIN SMALL LETTER I WITH MACRON
          0x000ef, 0x0013c, // UNICODE LATIN SMALL LETTER L WITH CEDILLA
          0x000f0, 0x00161, // UNICODE LATIN SMALL LETTER S WITH CARON
          0x000f1, 0x00144, // UNICODE LATIN SMALL LETTER N WITH ACUTE
          0x000f2, 0x00146, // UNICODE LATIN SMALL LETTER N WITH CEDILLA
          0x000f3, 0x000f3, // UNICODE LATIN SMALL LETTER O WITH ACUTE
          0x000f4, 0x0014d, // UNICODE LATIN SMALL LETTER O WITH MACRON
          0x000f5, 0x000f5, // UNICODE LATIN SMALL LETTER O WITH TILDE
          0x000f6, 0x000f6, // UNICODE LATIN SMALL LETTER O WITH DIAERESIS
          0x000f7, 0x000f7, // UNICODE DIVISION SIGN
          0x000f8, 0x00173, // UNICODE LATIN SMALL LETTER U WITH OGONEK
          0x000f9, 0x00142, // UNICODE LATIN SMALL LETTER L WITH STROKE
          0x000fa, 0x0015b, // UNICODE LATIN SMALL LETTER S WITH ACUTE
          0x000fb, 0x0016b, // UNICODE LATIN SMALL LETTER U WITH MACRON
          0x000fc, 0x000fc, // UNICODE LATIN SMALL LETTER U WITH DIAERESIS
          0x000fd, 0x0017c, // UNICODE LATIN SMALL LETTER Z WITH DOT ABOVE
          0x000fe, 0x0017e, // UNICODE LATIN SMALL LETTER Z WITH CARON
          0x000ff, 0x02019, // UNICODE RIGHT SINGLE QUOTATION MARK
    };

    /**
     * Supplies the byte-to-Unicode table for this code page as a flat int array of (byte, code
     * point) pairs. Even indexes hold the code page byte and odd indexes hold the Unicode code
     * point it stands for. The length must stay even; it is 512 values for 256 pairs. Adding or
     * dropping a single value shifts every later pair by one slot, so every later byte would be
     * paired with the wrong character and the final byte would be left without a partner. The
     * bytes run from 0x00 to 0xFF in ascending order, each listed exactly once with no gaps. So
     * byte b sits at index 2*b and its code point at 2*b+1. For example, byte 0xC0 (192) is at
     * index 384 and its code point, U+0104, is at index 385. Keep that order and completeness when
     * editing entries, so that position and byte value stay in step.
     */
    @Override
    protected int[] getTranslationMap() {
        // This hands out the one shared static array itself, not a copy, so every caller and every
        // instance of this page sees the same object. Anything that writes into the returned array
        // changes the mapping for all later lookups in the process. Callers must treat it as
        // read-only. Build a new array if a changed table is ever needed.
        return Iso8859_13Page.map;
    }
}
