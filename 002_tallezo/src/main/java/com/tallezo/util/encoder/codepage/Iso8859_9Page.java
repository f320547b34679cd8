package com.tallezo.util.encoder.codepage;

/**
 * Code page decoder for ISO 8859-9, LATIN-5
 */
public class Iso8859_9Page extends AbstractCodePage {

    /**
     * Flat table of pairs. Slot 2n holds a byte of this code page and slot 2n+1 holds the Unicode
     * code point that byte decodes to. Pairs are written in ascending byte order. 448 = 2 × 224
     * pairs: 128 for bytes 0x00–0x7f and 96 for 0xa0–0xff. Bytes 0x80–0x9f get no pair at all.
     */
    private static final int[] map;

    static {
        // Slots 0 and 1 are never assigned. Java zero-fills a new int array, so the first pair is
        // byte 0x00 → U+0000 without any code. The length must stay exactly twice the pair count.
        // One pair too many makes the static block throw during class initialisation. One too few
        // leaves a trailing (0, 0) pair, which is a second NUL entry.
        map = new int[448];

        // initialize indexes 0 & 1
        // null character
        map[0x0002] = 0x0001;
        // Up to 0x7f the pair number equals the byte value. Byte 0x01 is pair 1 and sits in slots
        // 2 and 3, so slot index = 2 × byte here.
        map[0x0003] = 0x0001;
        // start of heading
        map[0x0004] = 0x0002;
        // Each name comment in this table follows the pair it names. "null character" stands for
        // the implicit pair in slots 0 and 1, and "start of heading" comes after the 0x01 pair.
        map[0x0005] = 0x0002;
        // start of text
        map[0x0006] = 0x0003;
        map[0x0007] = 0x0003;
        // end of text
        map[0x0008] = 0x0004;
        map[0x0009] = 0x0004;
        // end of transmission
        map[0x000a] = 0x0005;
        map[0x000b] = 0x0005;
        // enquiry
        map[0x000c] = 0x0006;
        map[0x000d] = 0x0006;
        // acknowledge
        map[0x000e] = 0x0007;
        map[0x000f] = 0x0007;
        // bell
        map[0x0010] = 0x0008;
        map[0x0011] = 0x0008;
        // backspace
        map[0x0012] = 0x0009;
        map[0x0013] = 0x0009;
        // horizontal tabulation
        map[0x0014] = 0x000a;
        // From 0x00 to 0x7f the odd slot always repeats the even slot. Changing either value
        // alters how that plain ASCII byte decodes.
        map[0x0015] = 0x000a;
        // line feed
        map[0x0016] = 0x000b;
        map[0x0017] = 0x000b;
        // vertical tabulation
        map[0x0018] = 0x000c;
        map[0x0019] = 0x000c;
        // form feed
        map[0x001a] = 0x000d;
        map[0x001b] = 0x000d;
        // carriage return
        map[0x001c] = 0x000e;
        map[0x001d] = 0x000e;
        // shift out
        map[0x001e] = 0x000f;
        map[0x001f] = 0x000f;
        // shift in
        map[0x0020] = 0x0010;
        map[0x0021] = 0x0010;
        // data link escape
        map[0x0022] = 0x0011;
        map[0x0023] = 0x0011;
        // device control one
        map[0x0024] = 0x0012;
        map[0x0025] = 0x0012;
        // device control two
        map[0x0026] = 0x0013;
        map[0x0027] = 0x0013;
        // device control three
        map[0x0028] = 0x0014;
        map[0x0029] = 0x0014;
        // device control four
        map[0x002a] = 0x0015;
        map[0x002b] = 0x0015;
        // negative acknowledge
        map[0x002c] = 0x0016;
        map[0x002d] = 0x0016;
        // synchronous idle
        map[0x002e] = 0x0017;
        map[0x002f] = 0x0017;
        // end of transmission block
        map[0x0030] = 0x0018;
        map[0x0031] = 0x0018;
        // can
        map[0x0032] = 0x0019;
        map[0x0033] = 0x0019;
        // end of medium
        map[0x0034] = 0x001a;
        map[0x0035] = 0x001a;
        // substitute
        map[0x0036] = 0x001b;
        map[0x0037] = 0x001b;
        // escape
        map[0x0038] = 0x001c;
        map[0x0039] = 0x001c;
        // file separator
        map[0x003a] = 0x001d;
        map[0x003b] = 0x001d;
        // group separator
        map[0x003c] = 0x001e;
        map[0x003d] = 0x001e;
        // record separator
        map[0x003e] = 0x001f;
        map[0x003f] = 0x001f;
        // unit separator
        map[0x0040] = 0x0020;
        // Byte 0x20 is pair 0x20, at slots 0x40 and 0x41. The "space" line below names it.
        map[0x0041] = 0x0020;
        // space
        map[0x0042] = 0x0021;
        map[0x0043] = 0x0021;
        // exclamation mark
        map[0x0044] = 0x0022;
        map[0x0045] = 0x0022;
        // quotation mark
        map[0x0046] = 0x0023;
        map[0x0047] = 0x0023;
        // number sign
        map[0x0048] = 0x0024;
        map[0x0049] = 0x0024;
        // dollar sign
        map[0x004a] = 0x0025;
        map[0x004b] = 0x0025;
        // percent sign
        map[0x004c] = 0x0026;
        map[0x004d] = 0x0026;
        // ampersand
        map[0x004e] = 0x0027;
        map[0x004f] = 0x0027;
        // apostrophe
        map[0x0050] = 0x0028;
        map[0x0051] = 0x0028;
        // left parenthesis
        map[0x0052] = 0x0029;
        map[0x0053] = 0x0029;
        // right parenthesis
        map[0x0054] = 0x002a;
        map[0x0055] = 0x002a;
        // asterisk
        map[0x0056] = 0x002b;
        map[0x0057] = 0x002b;
        // plus sign
        map[0x0058] = 0x002c;
        map[0x0059] = 0x002c;
        // comma
        map[0x005a] = 0x002d;
        map[0x005b] = 0x002d;
        // hyphen-minus
        map[0x005c] = 0x002e;
        map[0x005d] = 0x002e;
        // full stop
        map[0x005e] = 0x002f;
        map[0x005f] = 0x002f;
        // solidus
        map[0x0060] = 0x0030;
        map[0x0061] = 0x0030;
        // digit zero
        map[0x0062] = 0x0031;
        map[0x0063] = 0x0031;
        // digit one
        map[0x0064] = 0x0032;
        map[0x0065] = 0x0032;
        // digit two
        map[0x0066] = 0x0033;
        map[0x0067] = 0x0033;
        // digit three
        map[0x0068] = 0x0034;
        map[0x0069] = 0x0034;
        // digit four
        map[0x006a] = 0x0035;
        map[0x006b] = 0x0035;
        // digit five
        map[0x006c] = 0x0036;
        map[0x006d] = 0x0036;
        // digit six
        map[0x006e] = 0x0037;
        map[0x006f] = 0x0037;
        // digit seven
        map[0x0070] = 0x0038;
        map[0x0071] = 0x0038;
        // digit eight
        map[0x0072] = 0x0039;
        map[0x0073] = 0x0039;
        // digit nine
        map[0x0074] = 0x003a;
        map[0x0075] = 0x003a;
        // colon
        map[0x0076] = 0x003b;
        map[0x0077] = 0x003b;
        // semicolon
        map[0x0078] = 0x003c;
        map[0x0079] = 0x003c;
        // less-than sign
        map[0x007a] = 0x003d;
        map[0x007b] = 0x003d;
        // equals sign
        map[0x007c] = 0x003e;
        map[0x007d] = 0x003e;
        // greater-than sign
        map[0x007e] = 0x003f;
        // Byte 0x3f is at slots 0x7e and 0x7f, which are exactly 2 × 0x3f and 2 × 0x3f + 1.
        map[0x007f] = 0x003f;
        // question mark
        map[0x0080] = 0x0040;
        map[0x0081] = 0x0040;
        // commercial at
        map[0x0082] = 0x0041;
        map[0x0083] = 0x0041;
        // latin capital letter a
        map[0x0084] = 0x0042;
        map[0x0085] = 0x0042;
        // latin capital letter b
        map[0x0086] = 0x0043;
        map[0x0087] = 0x0043;
        // latin capital letter c
        map[0x0088] = 0x0044;
        map[0x0089] = 0x0044;
        // latin capital letter d
        map[0x008a] = 0x0045;
        map[0x008b] = 0x0045;
        // latin capital letter e
        map[0x008c] = 0x0046;
        map[0x008d] = 0x0046;
        // latin capital letter f
        map[0x008e] = 0x0047;
        map[0x008f] = 0x0047;
        // latin capital letter g
        map[0x0090] = 0x0048;
        map[0x0091] = 0x0048;
        // latin capital letter h
        map[0x0092] = 0x0049;
        map[0x0093] = 0x0049;
        // latin capital letter i
        map[0x0094] = 0x004a;
        map[0x0095] = 0x004a;
        // latin capital letter j
        map[0x0096] = 0x004b;
        map[0x0097] = 0x004b;
        // latin capital letter k
        map[0x0098] = 0x004c;
        map[0x0099] = 0x004c;
        // latin capital letter l
        map[0x009a] = 0x004d;
        map[0x009b] = 0x004d;
        // latin capital letter m
        map[0x009c] = 0x004e;
        map[0x009d] = 0x004e;
        // latin capital letter n
        map[0x009e] = 0x004f;
        map[0x009f] = 0x004f;
        // latin capital letter o
        map[0x00a0] = 0x0050;
        map[0x00a1] = 0x0050;
        // latin capital letter p
        map[0x00a2] = 0x0051;
        map[0x00a3] = 0x0051;
        // latin capital letter q
        map[0x00a4] = 0x0052;
        map[0x00a5] = 0x0052;
        // latin capital letter r
        map[0x00a6] = 0x0053;
        map[0x00a7] = 0x0053;
        // latin capital letter s
        map[0x00a8] = 0x0054;
        map[0x00a9] = 0x0054;
        // latin capital letter t
        map[0x00aa] = 0x0055;
        map[0x00ab] = 0x0055;
        // latin capital letter u
        map[0x00ac] = 0x0056;
        map[0x00ad] = 0x0056;
        // latin capital letter v
        map[0x00ae] = 0x0057;
        map[0x00af] = 0x0057;
        // latin capital letter w
        map[0x00b0] = 0x0058;
        map[0x00b1] = 0x0058;
        // latin capital letter x
        map[0x00b2] = 0x0059;
        map[0x00b3] = 0x0059;
        // latin capital letter y
        map[0x00b4] = 0x005a;
        map[0x00b5] = 0x005a;
        // latin capital letter z
        map[0x00b6] = 0x005b;
        map[0x00b7] = 0x005b;
        // left square bracket
        map[0x00b8] = 0x005c;
        map[0x00b9] = 0x005c;
        // reverse solidus
        map[0x00ba] = 0x005d;
        map[0x00bb] = 0x005d;
        // right square bracket
        map[0x00bc] = 0x005e;
        map[0x00bd] = 0x005e;
        // circumflex accent
        map[0x00be] = 0x005f;
        map[0x00bf] = 0x005f;
        // low line
        map[0x00c0] = 0x0060;
        map[0x00c1] = 0x0060;
        // grave accent
        map[0x00c2] = 0x0061;
        map[0x00c3] = 0x0061;
        // latin small letter a
        map[0x00c4] = 0x0062;
        map[0x00c5] = 0x0062;
        // latin small letter b
        map[0x00c6] = 0x0063;
        map[0x00c7] = 0x0063;
        // latin small letter c
        map[0x00c8] = 0x0064;
        map[0x00c9] = 0x0064;
        // latin small letter d
        map[0x00ca] = 0x0065;
        map[0x00cb] = 0x0065;
        // latin small letter e
        map[0x00cc] = 0x0066;
        map[0x00cd] = 0x0066;
        // latin small letter f
        map[0x00ce] = 0x0067;
        map[0x00cf] = 0x0067;
        // latin small letter g
        map[0x00d0] = 0x0068;
        map[0x00d1] = 0x0068;
        // latin small letter h
        map[0x00d2] = 0x0069;
        map[0x00d3] = 0x0069;
        // latin small letter i
        map[0x00d4] = 0x006a;
        map[0x00d5] = 0x006a;
        // latin small letter j
        map[0x00d6] = 0x006b;
        map[0x00d7] = 0x006b;
        // latin small letter k
        map[0x00d8] = 0x006c;
        map[0x00d9] = 0x006c;
        // latin small letter l
        map[0x00da] = 0x006d;
        map[0x00db] = 0x006d;
        // latin small letter m
        map[0x00dc] = 0x006e;
        map[0x00dd] = 0x006e;
        // latin small letter n
        map[0x00de] = 0x006f;
        map[0x00df] = 0x006f;
        // latin small letter o
        map[0x00e0] = 0x0070;
        map[0x00e1] = 0x0070;
        // latin small letter p
        map[0x00e2] = 0x0071;
        map[0x00e3] = 0x0071;
        // latin small letter q
        map[0x00e4] = 0x0072;
        map[0x00e5] = 0x0072;
        // latin small letter r
        map[0x00e6] = 0x0073;
        map[0x00e7] = 0x0073;
        // latin small letter s
        map[0x00e8] = 0x0074;
        map[0x00e9] = 0x0074;
        // latin small letter t
        map[0x00ea] = 0x0075;
        map[0x00eb] = 0x0075;
        // latin small letter u
        map[0x00ec] = 0x0076;
        map[0x00ed] = 0x0076;
        // latin small letter v
        map[0x00ee] = 0x0077;
        map[0x00ef] = 0x0077;
        // latin small letter w
        map[0x00f0] = 0x0078;
        map[0x00f1] = 0x0078;
        // latin small letter x
        map[0x00f2] = 0x0079;
        map[0x00f3] = 0x0079;
        // latin small letter y
        map[0x00f4] = 0x007a;
        map[0x00f5] = 0x007a;
        // latin small letter z
        map[0x00f6] = 0x007b;
        map[0x00f7] = 0x007b;
        // left curly bracket
        map[0x00f8] = 0x007c;
        map[0x00f9] = 0x007c;
        // vertical line
        map[0x00fa] = 0x007d;
        map[0x00fb] = 0x007d;
        // right curly bracket
        map[0x00fc] = 0x007e;
        map[0x00fd] = 0x007e;
        // tilde
        map[0x00fe] = 0x007f;
        // Last pair where slot index = 2 × byte: byte 0x7f at slots 0xfe and 0xff. The next pair
        // starts at slot 0x100.
        map[0x00ff] = 0x007f;
        // control-007f
        // invalid character
        map[0x0100] = 0x00a0;
        // Byte 0xa0 directly follows 0x7f because 0x80–0x9f are left out. The "invalid character"
        // line above marks that hole. From here on, pair n holds byte n + 0x20. Slots 0x100 and
        // 0x101 are pair 0x80, holding byte 0xa0.
        map[0x0101] = 0x00a0;
        // no-break space
        map[0x0102] = 0x00a1;
        map[0x0103] = 0x00a1;
        // inverted exclamation mark
        map[0x0104] = 0x00a2;
        map[0x0105] = 0x00a2;
        // cent sign
        map[0x0106] = 0x00a3;
        map[0x0107] = 0x00a3;
        // pound sign
        map[0x0108] = 0x00a4;
        map[0x0109] = 0x00a4;
        // currency sign
        map[0x010a] = 0x00a5;
        map[0x010b] = 0x00a5;
        // yen sign
        map[0x010c] = 0x00a6;
        map[0x010d] = 0x00a6;
        // broken bar
        map[0x010e] = 0x00a7;
        map[0x010f] = 0x00a7;
        // section sign
        map[0x0110] = 0x00a8;
        map[0x0111] = 0x00a8;
        // diaeresis
        map[0x0112] = 0x00a9;
        map[0x0113] = 0x00a9;
        // copyright sign
        map[0x0114] = 0x00aa;
        map[0x0115] = 0x00aa;
        // feminine ordinal indicator
        map[0x0116] = 0x00ab;
        map[0x0117] = 0x00ab;
        // left-pointing double angle quotation mark
        map[0x0118] = 0x00ac;
        map[0x0119] = 0x00ac;
        // not sign
        map[0x011a] = 0x00ad;
        map[0x011b] = 0x00ad;
        // soft hyphen
        map[0x011c] = 0x00ae;
        map[0x011d] = 0x00ae;
        // registered sign
        map[0x011e] = 0x00af;
        map[0x011f] = 0x00af;
        // macron
        map[0x0120] = 0x00b0;
        map[0x0121] = 0x00b0;
        // degree sign
        map[0x0122] = 0x00b1;
        // The 0xa0–0xff block keeps odd slot = even slot for every byte except the six below whose
        // odd slot differs.
        map[0x0123] = 0x00b1;
        // plus-minus sign
        map[0x0124] = 0x00b2;
        map[0x0125] = 0x00b2;
        // superscript two
        map[0x0126] = 0x00b3;
        map[0x0127] = 0x00b3;
        // superscript three
        map[0x0128] = 0x00b4;
        map[0x0129] = 0x00b4;
        // acute accent
        map[0x012a] = 0x00b5;
        map[0x012b] = 0x00b5;
        // micro sign
        map[0x012c] = 0x00b6;
        map[0x012d] = 0x00b6;
        // pilcrow sign
        map[0x012e] = 0x00b7;
        map[0x012f] = 0x00b7;
        // middle dot
        map[0x0130] = 0x00b8;
        map[0x0131] = 0x00b8;
        // cedilla
        map[0x0132] = 0x00b9;
        map[0x0133] = 0x00b9;
        // superscript one
        map[0x0134] = 0x00ba;
        map[0x0135] = 0x00ba;
        // masculine ordinal indicator
        map[0x0136] = 0x00bb;
        map[0x0137] = 0x00bb;
        // right-pointing double angle quotation mark
        map[0x0138] = 0x00bc;
        map[0x0139] = 0x00bc;
        // vulgar fraction one quarter
        map[0x013a] = 0x00bd;
        map[0x013b] = 0x00bd;
        // vulgar fraction one half
        map[0x013c] = 0x00be;
        map[0x013d] = 0x00be;
        // vulgar fraction three quarters
        map[0x013e] = 0x00bf;
        map[0x013f] = 0x00bf;
        // inverted question mark
        map[0x0140] = 0x00c0;
        map[0x0141] = 0x00c0;
        // latin capital letter a with grave
        map[0x0142] = 0x00c1;
        map[0x0143] = 0x00c1;
        // latin capital letter a with acute
        map[0x0144] = 0x00c2;
        map[0x0145] = 0x00c2;
        // latin capital letter a with circumflex
        map[0x0146] = 0x00c3;
        map[0x0147] = 0x00c3;
        // latin capital letter a with tilde
        map[0x0148] = 0x00c4;
        map[0x0149] = 0x00c4;
        // latin capital letter a with diaeresis
        map[0x014a] = 0x00c5;
        map[0x014b] = 0x00c5;
        // latin capital letter a with ring above
        map[0x014c] = 0x00c6;
        map[0x014d] = 0x00c6;
        // latin capital ligature ae
        map[0x014e] = 0x00c7;
        map[0x014f] = 0x00c7;
        // latin capital letter c with cedilla
        map[0x0150] = 0x00c8;
        map[0x0151] = 0x00c8;
        // latin capital letter e with grave
        map[0x0152] = 0x00c9;
        map[0x0153] = 0x00c9;
        // latin capital letter e with acute
        map[0x0154] = 0x00ca;
        map[0x0155] = 0x00ca;
        // latin capital letter e with circumflex
        map[0x0156] = 0x00cb;
        map[0x0157] = 0x00cb;
        // latin capital letter e with diaeresis
        map[0x0158] = 0x00cc;
        map[0x0159] = 0x00cc;
        // latin capital letter i with grave
        map[0x015a] = 0x00cd;
        map[0x015b] = 0x00cd;
        // latin capital letter i with acute
        map[0x015c] = 0x00ce;
        map[0x015d] = 0x00ce;
        // latin capital letter i with circumflex
        map[0x015e] = 0x00cf;
        map[0x015f] = 0x00cf;
        // latin capital letter i with diaeresis
        map[0x0160] = 0x00d0;
        // Byte 0xd0 decodes to U+011E, capital g with breve, not U+00D0. This is the first of six
        // pairs where the two slots differ. Slots 0x160 and 0x161 are pair 0xb0, which holds byte
        // 0xb0 + 0x20 = 0xd0.
        map[0x0161] = 0x011e;
        // latin capital letter g with breve
        map[0x0162] = 0x00d1;
        // Byte 0xd1 returns to odd slot = even slot.
        map[0x0163] = 0x00d1;
        // latin capital letter n with tilde
        map[0x0164] = 0x00d2;
        map[0x0165] = 0x00d2;
        // latin capital letter o with grave
        map[0x0166] = 0x00d3;
        map[0x0167] = 0x00d3;
        // latin capital letter o with acute
        map[0x0168] = 0x00d4;
        map[0x0169] = 0x00d4;
        // latin capital letter o with circumflex
        map[0x016a] = 0x00d5;
        map[0x016b] = 0x00d5;
        // latin capital letter o with tilde
        map[0x016c] = 0x00d6;
        map[0x016d] = 0x00d6;
        // latin capital letter o with diaeresis
        map[0x016e] = 0x00d7;
        map[0x016f] = 0x00d7;
        // multiplication sign
        map[0x0170] = 0x00d8;
        map[0x0171] = 0x00d8;
        // latin capital letter o with stroke
        map[0x0172] = 0x00d9;
        map[0x0173] = 0x00d9;
        // latin capital letter u with grave
        map[0x0174] = 0x00da;
        map[0x0175] = 0x00da;
        // latin capital letter u with acute
        map[0x0176] = 0x00db;
        map[0x0177] = 0x00db;
        // latin capital letter u with circumflex
        map[0x0178] = 0x00dc;
        map[0x0179] = 0x00dc;
        // latin capital letter u with diaeresis
        map[0x017a] = 0x00dd;
        // Byte 0xdd decodes to U+0130, capital i with dot above, instead of U+00DD.
        map[0x017b] = 0x0130;
        // latin capital letter i with dot above
        map[0x017c] = 0x00de;
        // Byte 0xde decodes to U+015E, capital s with cedilla, instead of U+00DE. Byte 0xdf right
        // after it is unchanged.
        map[0x017d] = 0x015e;
        // latin capital letter s with cedilla
        map[0x017e] = 0x00df;
        map[0x017f] = 0x00df;
        // latin small letter sharp s
        map[0x0180] = 0x00e0;
        map[0x0181] = 0x00e0;
        // latin small letter a with grave
        map[0x0182] = 0x00e1;
        map[0x0183] = 0x00e1;
        // latin small letter a with acute
        map[0x0184] = 0x00e2;
        map[0x0185] = 0x00e2;
        // latin small letter a with circumflex
        map[0x0186] = 0x00e3;
        map[0x0187] = 0x00e3;
        // latin small letter a with tilde
        map[0x0188] = 0x00e4;
        map[0x0189] = 0x00e4;
        // latin small letter a with diaeresis
        map[0x018a] = 0x00e5;
        map[0x018b] = 0x00e5;
        // latin small letter a with ring above
        map[0x018c] = 0x00e6;
        map[0x018d] = 0x00e6;
        // latin small ligature ae
        map[0x018e] = 0x00e7;
        map[0x018f] = 0x00e7;
        // latin small letter c with cedilla
        map[0x0190] = 0x00e8;
        map[0x0191] = 0x00e8;
        // latin small letter e with grave
        map[0x0192] = 0x00e9;
        map[0x0193] = 0x00e9;
        // latin small letter e with acute
        map[0x0194] = 0x00ea;
        map[0x0195] = 0x00ea;
        // latin small letter e with circumflex
        map[0x0196] = 0x00eb;
        map[0x0197] = 0x00eb;
        // latin small letter e with diaeresis
        map[0x0198] = 0x00ec;
        map[0x0199] = 0x00ec;
        // latin small letter i with grave
        map[0x019a] = 0x00ed;
        map[0x019b] = 0x00ed;
        // latin small letter i with acute
        map[0x019c] = 0x00ee;
        map[0x019d] = 0x00ee;
        // latin small letter i with circumflex
        map[0x019e] = 0x00ef;
        map[0x019f] = 0x00ef;
        // latin small letter i with diaeresis
        map[0x01a0] = 0x00f0;
        // Byte 0xf0 decodes to U+011F, small g with breve. The byte is 0x20 above its capital at
        // 0xd0, but the code point is only 1 above U+011E.
        map[0x01a1] = 0x011f;
        // latin small letter g with breve
        map[0x01a2] = 0x00f1;
        map[0x01a3] = 0x00f1;
        // latin small letter n with tilde
        map[0x01a4] = 0x00f2;
        map[0x01a5] = 0x00f2;
        // latin small letter o with grave
        map[0x01a6] = 0x00f3;
        map[0x01a7] = 0x00f3;
        // latin small letter o with acute
        map[0x01a8] = 0x00f4;
        map[0x01a9] = 0x00f4;
        // latin small letter o with circumflex
        map[0x01aa] = 0x00f5;
        map[0x01ab] = 0x00f5;
        // latin small letter o with tilde
        map[0x01ac] = 0x00f6;
        map[0x01ad] = 0x00f6;
        // latin small letter o with diaeresis
        map[0x01ae] = 0x00f7;
        map[0x01af] = 0x00f7;
        // division sign
        map[0x01b0] = 0x00f8;
        map[0x01b1] = 0x00f8;
        // latin small letter o with stroke
        map[0x01b2] = 0x00f9;
        map[0x01b3] = 0x00f9;
        // latin small letter u with grave
        map[0x01b4] = 0x00fa;
        map[0x01b5] = 0x00fa;
        // latin small letter u with acute
        map[0x01b6] = 0x00fb;
        map[0x01b7] = 0x00fb;
        // latin small letter u with circumflex
        map[0x01b8] = 0x00fc;
        map[0x01b9] = 0x00fc;
        // latin small letter u with diaeresis
        map[0x01ba] = 0x00fd;
        // Byte 0xfd decodes to U+0131, small dotless i, instead of U+00FD. Its byte is 0x20 above
        // 0xdd, yet U+0130 + 0x20 is U+0150, not U+0131.
        map[0x01bb] = 0x0131;
        // latin small letter dotless i
        map[0x01bc] = 0x00fe;
        // Byte 0xfe decodes to U+015F, small s with cedilla, instead of U+00FE.
        map[0x01bd] = 0x015f;
        // latin small letter s with cedilla
        map[0x01be] = 0x00ff;
        // Last pair: byte 0xff in slots 0x1be and 0x1bf, that is 446 and 447, which is the final
        // index of the 448-slot array.
        map[0x01bf] = 0x00ff;
        // latin small letter y with diaeresis
    }
    /**
     * Returns the single static array itself, not a copy. A write into it by any caller changes
     * decoding for every user of this page.
     */
    @Override
    protected int[] getTranslationMap() {
        return map;
    }
}
