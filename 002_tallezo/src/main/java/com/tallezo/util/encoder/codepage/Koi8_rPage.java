package com.tallezo.util.encoder.codepage;

/**
 * KOI8-R decoding table with the same pair layout as the other code pages: slot 2n holds a byte
 * and slot 2n+1 its Unicode code point. All 256 byte values have a pair, so nothing in this page
 * is skipped.
 */
public class Koi8_rPage extends AbstractCodePage {

    /**
     * No byte is left out, so across the whole table pair n holds byte n. For example, byte 0xc1
     * sits at slots 0x182 and 0x183.
     */
    private static final int[] map;

    static {
        // 512 = 2 × 256 pairs. Slots 0 and 1 stay zero from array creation and form the byte 0x00
        // → U+0000 pair. Each later name comment follows the pair it names.
        map = new int[512];

        // initialize indexes 0 & 1
        // null character
        map[0x0002] = 0x0001;
        map[0x0003] = 0x0001;
        // start of heading
        map[0x0004] = 0x0002;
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
        // From 0x00 to 0x7f the odd slot repeats the even slot, so this half decodes as plain
        // ASCII.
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
        // Last pair where the two slots agree: byte 0x7f at slots 0xfe and 0xff.
        map[0x00ff] = 0x007f;
        // control-007f
        // invalid character
        // control-0080
        map[0x0100] = 0x0080;
        // Byte 0x80 decodes to U+2500, named by the line below. The "invalid character" and
        // "control-0080" lines above label no pair here. Unlike the ISO 8859-9 page, there is no
        // gap and no offset after 0x7f.
        map[0x0101] = 0x2500;
        // box drawings light horizontal
        map[0x0102] = 0x0081;
        map[0x0103] = 0x2502;
        // box drawings light vertical
        map[0x0104] = 0x0082;
        map[0x0105] = 0x250c;
        // box drawings light down and right
        map[0x0106] = 0x0083;
        map[0x0107] = 0x2510;
        // box drawings light down and left
        map[0x0108] = 0x0084;
        map[0x0109] = 0x2514;
        // box drawings light up and right
        map[0x010a] = 0x0085;
        map[0x010b] = 0x2518;
        // box drawings light up and left
        map[0x010c] = 0x0086;
        map[0x010d] = 0x251c;
        // box drawings light vertical and right
        map[0x010e] = 0x0087;
        map[0x010f] = 0x2524;
        // box drawings light vertical and left
        map[0x0110] = 0x0088;
        map[0x0111] = 0x252c;
        // box drawings light down and horizontal
        map[0x0112] = 0x0089;
        // 0x80–0x9f hold box-drawing pieces, block and shade characters, and a few math symbols.
        // No byte in this block decodes to a C1 control.
        map[0x0113] = 0x2534;
        // box drawings light up and horizontal
        map[0x0114] = 0x008a;
        map[0x0115] = 0x253c;
        // box drawings light vertical and horizontal
        map[0x0116] = 0x008b;
        map[0x0117] = 0x2580;
        // upper half block
        map[0x0118] = 0x008c;
        map[0x0119] = 0x2584;
        // lower half block
        map[0x011a] = 0x008d;
        map[0x011b] = 0x2588;
        // full block
        map[0x011c] = 0x008e;
        map[0x011d] = 0x258c;
        // left half block
        map[0x011e] = 0x008f;
        map[0x011f] = 0x2590;
        // right half block
        map[0x0120] = 0x0090;
        map[0x0121] = 0x2591;
        // light shade
        map[0x0122] = 0x0091;
        map[0x0123] = 0x2592;
        // medium shade
        map[0x0124] = 0x0092;
        map[0x0125] = 0x2593;
        // dark shade
        map[0x0126] = 0x0093;
        // Byte 0x93 gives U+2320, the top half integral. Its bottom half, U+2321, is byte 0x9b
        // further down.
        map[0x0127] = 0x2320;
        // top half integral
        map[0x0128] = 0x0094;
        map[0x0129] = 0x25a0;
        // black square
        map[0x012a] = 0x0095;
        map[0x012b] = 0x2219;
        // bullet operator
        map[0x012c] = 0x0096;
        map[0x012d] = 0x221a;
        // square root
        map[0x012e] = 0x0097;
        map[0x012f] = 0x2248;
        // almost equal to
        map[0x0130] = 0x0098;
        map[0x0131] = 0x2264;
        // less-than or equal to
        map[0x0132] = 0x0099;
        map[0x0133] = 0x2265;
        // greater-than or equal to
        map[0x0134] = 0x009a;
        // Byte 0x9a decodes to U+00A0 no-break space. In this page byte 0xa0 itself decodes to
        // U+2550.
        map[0x0135] = 0x00a0;
        // no-break space
        map[0x0136] = 0x009b;
        map[0x0137] = 0x2321;
        // bottom half integral
        map[0x0138] = 0x009c;
        map[0x0139] = 0x00b0;
        // degree sign
        map[0x013a] = 0x009d;
        map[0x013b] = 0x00b2;
        // superscript two
        map[0x013c] = 0x009e;
        map[0x013d] = 0x00b7;
        // middle dot
        map[0x013e] = 0x009f;
        // Byte 0x9f decodes to U+00F7 division sign, the last non-box character before the 0xa0
        // block.
        map[0x013f] = 0x00f7;
        // division sign
        map[0x0140] = 0x00a0;
        map[0x0141] = 0x2550;
        // box drawings double horizontal
        map[0x0142] = 0x00a1;
        map[0x0143] = 0x2551;
        // box drawings double vertical
        map[0x0144] = 0x00a2;
        map[0x0145] = 0x2552;
        // box drawings down single and right double
        map[0x0146] = 0x00a3;
        // Byte 0xa3 gives U+0451, small io, the only lowercase letter in 0xa0–0xbf. Its capital is
        // byte 0xb3, 0x10 bytes higher. In Unicode the capital is 0x50 lower, at U+0401.
        map[0x0147] = 0x0451;
        // cyrillic small letter io
        map[0x0148] = 0x00a4;
        map[0x0149] = 0x2553;
        // box drawings down double and right single
        map[0x014a] = 0x00a5;
        map[0x014b] = 0x2554;
        // box drawings double down and right
        map[0x014c] = 0x00a6;
        map[0x014d] = 0x2555;
        // box drawings down single and left double
        map[0x014e] = 0x00a7;
        map[0x014f] = 0x2556;
        // box drawings down double and left single
        map[0x0150] = 0x00a8;
        map[0x0151] = 0x2557;
        // box drawings double down and left
        map[0x0152] = 0x00a9;
        map[0x0153] = 0x2558;
        // box drawings up single and right double
        map[0x0154] = 0x00aa;
        map[0x0155] = 0x2559;
        // box drawings up double and right single
        map[0x0156] = 0x00ab;
        map[0x0157] = 0x255a;
        // box drawings double up and right
        map[0x0158] = 0x00ac;
        map[0x0159] = 0x255b;
        // box drawings up single and left double
        map[0x015a] = 0x00ad;
        map[0x015b] = 0x255c;
        // box drawings up double and left single
        map[0x015c] = 0x00ae;
        map[0x015d] = 0x255d;
        // box drawings double up and left
        map[0x015e] = 0x00af;
        map[0x015f] = 0x255e;
        // box drawings vertical single and right double
        map[0x0160] = 0x00b0;
        map[0x0161] = 0x255f;
        // box drawings vertical double and right single
        map[0x0162] = 0x00b1;
        map[0x0163] = 0x2560;
        // box drawings double vertical and right
        map[0x0164] = 0x00b2;
        map[0x0165] = 0x2561;
        // box drawings vertical single and left double
        map[0x0166] = 0x00b3;
        // Byte 0xb3 gives U+0401, capital io, the only capital letter among the 0xa0–0xbf box
        // drawings.
        map[0x0167] = 0x0401;
        // cyrillic capital letter io
        map[0x0168] = 0x00b4;
        map[0x0169] = 0x2562;
        // box drawings vertical double and left single
        map[0x016a] = 0x00b5;
        map[0x016b] = 0x2563;
        // box drawings double vertical and left
        map[0x016c] = 0x00b6;
        map[0x016d] = 0x2564;
        // box drawings down single and horizontal double
        map[0x016e] = 0x00b7;
        map[0x016f] = 0x2565;
        // box drawings down double and horizontal single
        map[0x0170] = 0x00b8;
        map[0x0171] = 0x2566;
        // box drawings double down and horizontal
        map[0x0172] = 0x00b9;
        map[0x0173] = 0x2567;
        // box drawings up single and horizontal double
        map[0x0174] = 0x00ba;
        map[0x0175] = 0x2568;
        // box drawings up double and horizontal single
        map[0x0176] = 0x00bb;
        map[0x0177] = 0x2569;
        // box drawings double up and horizontal
        map[0x0178] = 0x00bc;
        map[0x0179] = 0x256a;
        // box drawings vertical single and horizontal double
        map[0x017a] = 0x00bd;
        map[0x017b] = 0x256b;
        // box drawings vertical double and horizontal single
        map[0x017c] = 0x00be;
        map[0x017d] = 0x256c;
        // box drawings double vertical and horizontal
        map[0x017e] = 0x00bf;
        map[0x017f] = 0x00a9;
        // copyright sign
        map[0x0180] = 0x00c0;
        // 0xc0–0xdf are the small Cyrillic letters, not in alphabetical order. Byte 0xc0 starts
        // with U+044E, small yu, rather than small a.
        map[0x0181] = 0x044e;
        // cyrillic small letter yu
        map[0x0182] = 0x00c1;
        // KOI8-R places letters by Latin sound, so clearing the top bit gives a readable ASCII
        // letter. Byte 0xc1 decodes to small a, U+0430, and 0xc1 − 0x80 = 0x41, ASCII "A".
        map[0x0183] = 0x0430;
        // cyrillic small letter a
        map[0x0184] = 0x00c2;
        map[0x0185] = 0x0431;
        // cyrillic small letter be
        map[0x0186] = 0x00c3;
        map[0x0187] = 0x0446;
        // cyrillic small letter tse
        map[0x0188] = 0x00c4;
        map[0x0189] = 0x0434;
        // cyrillic small letter de
        map[0x018a] = 0x00c5;
        map[0x018b] = 0x0435;
        // cyrillic small letter ie
        map[0x018c] = 0x00c6;
        map[0x018d] = 0x0444;
        // cyrillic small letter ef
        map[0x018e] = 0x00c7;
        map[0x018f] = 0x0433;
        // cyrillic small letter ghe
        map[0x0190] = 0x00c8;
        map[0x0191] = 0x0445;
        // cyrillic small letter ha
        map[0x0192] = 0x00c9;
        map[0x0193] = 0x0438;
        // cyrillic small letter i
        map[0x0194] = 0x00ca;
        map[0x0195] = 0x0439;
        // cyrillic small letter short i
        map[0x0196] = 0x00cb;
        map[0x0197] = 0x043a;
        // cyrillic small letter ka
        map[0x0198] = 0x00cc;
        map[0x0199] = 0x043b;
        // cyrillic small letter el
        map[0x019a] = 0x00cd;
        map[0x019b] = 0x043c;
        // cyrillic small letter em
        map[0x019c] = 0x00ce;
        map[0x019d] = 0x043d;
        // cyrillic small letter en
        map[0x019e] = 0x00cf;
        map[0x019f] = 0x043e;
        // cyrillic small letter o
        map[0x01a0] = 0x00d0;
        map[0x01a1] = 0x043f;
        // cyrillic small letter pe
        map[0x01a2] = 0x00d1;
        map[0x01a3] = 0x044f;
        // cyrillic small letter ya
        map[0x01a4] = 0x00d2;
        // Byte 0xd2 decodes to small er, U+0440, and 0xd2 − 0x80 = 0x52, ASCII "R".
        map[0x01a5] = 0x0440;
        // cyrillic small letter er
        map[0x01a6] = 0x00d3;
        map[0x01a7] = 0x0441;
        // cyrillic small letter es
        map[0x01a8] = 0x00d4;
        map[0x01a9] = 0x0442;
        // cyrillic small letter te
        map[0x01aa] = 0x00d5;
        map[0x01ab] = 0x0443;
        // cyrillic small letter u
        map[0x01ac] = 0x00d6;
        map[0x01ad] = 0x0436;
        // cyrillic small letter zhe
        map[0x01ae] = 0x00d7;
        map[0x01af] = 0x0432;
        // cyrillic small letter ve
        map[0x01b0] = 0x00d8;
        map[0x01b1] = 0x044c;
        // cyrillic small letter soft sign
        map[0x01b2] = 0x00d9;
        map[0x01b3] = 0x044b;
        // cyrillic small letter yeru
        map[0x01b4] = 0x00da;
        map[0x01b5] = 0x0437;
        // cyrillic small letter ze
        map[0x01b6] = 0x00db;
        map[0x01b7] = 0x0448;
        // cyrillic small letter sha
        map[0x01b8] = 0x00dc;
        map[0x01b9] = 0x044d;
        // cyrillic small letter e
        map[0x01ba] = 0x00dd;
        map[0x01bb] = 0x0449;
        // cyrillic small letter shcha
        map[0x01bc] = 0x00de;
        map[0x01bd] = 0x0447;
        // cyrillic small letter che
        map[0x01be] = 0x00df;
        // Byte 0xdf gives U+044A, small hard sign, which closes the lowercase half.
        map[0x01bf] = 0x044a;
        // cyrillic small letter hard sign
        map[0x01c0] = 0x00e0;
        // 0xe0–0xff hold the capitals, each 0x20 bytes above its small letter. In Unicode the
        // capital is 0x20 below it: byte 0xe0 → U+042E, while byte 0xc0 → U+044E.
        map[0x01c1] = 0x042e;
        // cyrillic capital letter yu
        map[0x01c2] = 0x00e1;
        // Byte 0xe1 → U+0410 and byte 0xc1 → U+0430. The byte goes up by 0x20 while the code point
        // goes down by 0x20.
        map[0x01c3] = 0x0410;
        // cyrillic capital letter a
        map[0x01c4] = 0x00e2;
        map[0x01c5] = 0x0411;
        // cyrillic capital letter be
        map[0x01c6] = 0x00e3;
        map[0x01c7] = 0x0426;
        // cyrillic capital letter tse
        map[0x01c8] = 0x00e4;
        map[0x01c9] = 0x0414;
        // cyrillic capital letter de
        map[0x01ca] = 0x00e5;
        map[0x01cb] = 0x0415;
        // cyrillic capital letter ie
        map[0x01cc] = 0x00e6;
        map[0x01cd] = 0x0424;
        // cyrillic capital letter ef
        map[0x01ce] = 0x00e7;
        map[0x01cf] = 0x0413;
        // cyrillic capital letter ghe
        map[0x01d0] = 0x00e8;
        map[0x01d1] = 0x0425;
        // cyrillic capital letter ha
        map[0x01d2] = 0x00e9;
        map[0x01d3] = 0x0418;
        // cyrillic capital letter i
        map[0x01d4] = 0x00ea;
        map[0x01d5] = 0x0419;
        // cyrillic capital letter short i
        map[0x01d6] = 0x00eb;
        map[0x01d7] = 0x041a;
        // cyrillic capital letter ka
        map[0x01d8] = 0x00ec;
        map[0x01d9] = 0x041b;
        // cyrillic capital letter el
        map[0x01da] = 0x00ed;
        map[0x01db] = 0x041c;
        // cyrillic capital letter em
        map[0x01dc] = 0x00ee;
        map[0x01dd] = 0x041d;
        // cyrillic capital letter en
        map[0x01de] = 0x00ef;
        map[0x01df] = 0x041e;
        // cyrillic capital letter o
        map[0x01e0] = 0x00f0;
        map[0x01e1] = 0x041f;
        // cyrillic capital letter pe
        map[0x01e2] = 0x00f1;
        map[0x01e3] = 0x042f;
        // cyrillic capital letter ya
        map[0x01e4] = 0x00f2;
        map[0x01e5] = 0x0420;
        // cyrillic capital letter er
        map[0x01e6] = 0x00f3;
        map[0x01e7] = 0x0421;
        // cyrillic capital letter es
        map[0x01e8] = 0x00f4;
        map[0x01e9] = 0x0422;
        // cyrillic capital letter te
        map[0x01ea] = 0x00f5;
        map[0x01eb] = 0x0423;
        // cyrillic capital letter u
        map[0x01ec] = 0x00f6;
        map[0x01ed] = 0x0416;
        // cyrillic capital letter zhe
        map[0x01ee] = 0x00f7;
        map[0x01ef] = 0x0412;
        // cyrillic capital letter ve
        map[0x01f0] = 0x00f8;
        map[0x01f1] = 0x042c;
        // cyrillic capital letter soft sign
        map[0x01f2] = 0x00f9;
        map[0x01f3] = 0x042b;
        // cyrillic capital letter yeru
        map[0x01f4] = 0x00fa;
        map[0x01f5] = 0x0417;
        // cyrillic capital letter ze
        map[0x01f6] = 0x00fb;
        map[0x01f7] = 0x0428;
        // cyrillic capital letter sha
        map[0x01f8] = 0x00fc;
        map[0x01f9] = 0x042d;
        // cyrillic capital letter e
        map[0x01fa] = 0x00fd;
        map[0x01fb] = 0x0429;
        // cyrillic capital letter shcha
        map[0x01fc] = 0x00fe;
        map[0x01fd] = 0x0427;
        // cyrillic capital letter che
        map[0x01fe] = 0x00ff;
        // Last pair: byte 0xff at slots 0x1fe and 0x1ff, that is 510 and 511, the final index of
        // the 512-slot array.
        map[0x01ff] = 0x042a;
        // cyrillic capital letter hard sign
    }
    /**
     * Hands out the shared static array, not a copy. Writing into it changes KOI8-R decoding for
     * every user of this page.
     */
    @Override
    protected int[] getTranslationMap() {
        return map;
    }
}
