package com.tallezo.util.encoder.codepage;

/**
 * Translation table for the Macintosh Turkish 8-bit encoding.
 * <p/>
 * The table holds pairs of entries: the code page byte followed by the
 * Unicode code point it maps to. Byte 0x00 maps to U+0000 through the
 * array's default values.
 */
public class MacTurkishPage extends AbstractCodePage {

    /**
     * Holds 255 pairs (2 * 255 = 510), one for each byte from 0x00 to 0xFF except 0x7F. Adding or
     * removing a byte means resizing the array to twice the new pair count.
     */
    private static final int[] map = new int[510];
    static {
        // Even indices hold the code page byte and the odd index after it holds its code point.
        // Pairs start at index 2 because indices 0 and 1 stay zero for byte 0x00. Bytes 0x01
        // through 0x7E map to the same value, so for these the byte index is 2 * b.
        map[2] = 0x0001;     map[3] = 0x0001;     // <control>
        map[4] = 0x0002;     map[5] = 0x0002;     // <control>
        map[6] = 0x0003;     map[7] = 0x0003;     // <control>
        map[8] = 0x0004;     map[9] = 0x0004;     // <control>
        map[10] = 0x0005;    map[11] = 0x0005;    // <control>
        map[12] = 0x0006;    map[13] = 0x0006;    // <control>
        map[14] = 0x0007;    map[15] = 0x0007;    // <control>
        map[16] = 0x0008;    map[17] = 0x0008;    // <control>
        map[18] = 0x0009;    map[19] = 0x0009;    // <control>
        map[20] = 0x000A;    map[21] = 0x000A;    // <control>
        map[22] = 0x000B;    map[23] = 0x000B;    // <control>
        map[24] = 0x000C;    map[25] = 0x000C;    // <control>
        map[26] = 0x000D;    map[27] = 0x000D;    // <control>
        map[28] = 0x000E;    map[29] = 0x000E;    // <control>
        map[30] = 0x000F;    map[31] = 0x000F;    // <control>
        map[32] = 0x0010;    map[33] = 0x0010;    // <control>
        map[34] = 0x0011;    map[35] = 0x0011;    // <control>
        map[36] = 0x0012;    map[37] = 0x0012;    // <control>
        map[38] = 0x0013;    map[39] = 0x0013;    // <control>
        map[40] = 0x0014;    map[41] = 0x0014;    // <control>
        map[42] = 0x0015;    map[43] = 0x0015;    // <control>
        map[44] = 0x0016;    map[45] = 0x0016;    // <control>
        map[46] = 0x0017;    map[47] = 0x0017;    // <control>
        map[48] = 0x0018;    map[49] = 0x0018;    // <control>
        map[50] = 0x0019;    map[51] = 0x0019;    // <control>
        map[52] = 0x001A;    map[53] = 0x001A;    // <control>
        map[54] = 0x001B;    map[55] = 0x001B;    // <control>
        map[56] = 0x001C;    map[57] = 0x001C;    // <control>
        map[58] = 0x001D;    map[59] = 0x001D;    // <control>
        map[60] = 0x001E;    map[61] = 0x001E;    // <control>
        map[62] = 0x001F;    map[63] = 0x001F;    // <control>
        map[64] = 0x0020;    map[65] = 0x0020;    // SPACE
        map[66] = 0x0021;    map[67] = 0x0021;    // EXCLAMATION MARK
        map[68] = 0x0022;    map[69] = 0x0022;    // QUOTATION MARK
        map[70] = 0x0023;    map[71] = 0x0023;    // NUMBER SIGN
        map[72] = 0x0024;    map[73] = 0x0024;    // DOLLAR SIGN
        map[74] = 0x0025;    map[75] = 0x0025;    // PERCENT SIGN
        map[76] = 0x0026;    map[77] = 0x0026;    // AMPERSAND
        map[78] = 0x0027;    map[79] = 0x0027;    // APOSTROPHE
        map[80] = 0x0028;    map[81] = 0x0028;    // LEFT PARENTHESIS
        map[82] = 0x0029;    map[83] = 0x0029;    // RIGHT PARENTHESIS
        map[84] = 0x002A;    map[85] = 0x002A;    // ASTERISK
        map[86] = 0x002B;    map[87] = 0x002B;    // PLUS SIGN
        map[88] = 0x002C;    map[89] = 0x002C;    // COMMA
        map[90] = 0x002D;    map[91] = 0x002D;    // HYPHEN-MINUS
        map[92] = 0x002E;    map[93] = 0x002E;    // FULL STOP
        map[94] = 0x002F;    map[95] = 0x002F;    // SOLIDUS
        map[96] = 0x0030;    map[97] = 0x0030;    // DIGIT ZERO
        map[98] = 0x0031;    map[99] = 0x0031;    // DIGIT ONE
        map[100] = 0x0032;   map[101] = 0x0032;   // DIGIT TWO
        map[102] = 0x0033;   map[103] = 0x0033;   // DIGIT THREE
        map[104] = 0x0034;   map[105] = 0x0034;   // DIGIT FOUR
        map[106] = 0x0035;   map[107] = 0x0035;   // DIGIT FIVE
        map[108] = 0x0036;   map[109] = 0x0036;   // DIGIT SIX
        map[110] = 0x0037;   map[111] = 0x0037;   // DIGIT SEVEN
        map[112] = 0x0038;   map[113] = 0x0038;   // DIGIT EIGHT
        map[114] = 0x0039;   map[115] = 0x0039;   // DIGIT NINE
        map[116] = 0x003A;   map[117] = 0x003A;   // COLON
        map[118] = 0x003B;   map[119] = 0x003B;   // SEMICOLON
        map[120] = 0x003C;   map[121] = 0x003C;   // LESS-THAN SIGN
        map[122] = 0x003D;   map[123] = 0x003D;   // EQUALS SIGN
        map[124] = 0x003E;   map[125] = 0x003E;   // GREATER-THAN SIGN
        map[126] = 0x003F;   map[127] = 0x003F;   // QUESTION MARK
        map[128] = 0x0040;   map[129] = 0x0040;   // COMMERCIAL AT
        map[130] = 0x0041;   map[131] = 0x0041;   // LATIN CAPITAL LETTER A
        map[132] = 0x0042;   map[133] = 0x0042;   // LATIN CAPITAL LETTER B
        map[134] = 0x0043;   map[135] = 0x0043;   // LATIN CAPITAL LETTER C
        map[136] = 0x0044;   map[137] = 0x0044;   // LATIN CAPITAL LETTER D
        map[138] = 0x0045;   map[139] = 0x0045;   // LATIN CAPITAL LETTER E
        map[140] = 0x0046;   map[141] = 0x0046;   // LATIN CAPITAL LETTER F
        map[142] = 0x0047;   map[143] = 0x0047;   // LATIN CAPITAL LETTER G
        map[144] = 0x0048;   map[145] = 0x0048;   // LATIN CAPITAL LETTER H
        map[146] = 0x0049;   map[147] = 0x0049;   // LATIN CAPITAL LETTER I
        map[148] = 0x004A;   map[149] = 0x004A;   // LATIN CAPITAL LETTER J
        map[150] = 0x004B;   map[151] = 0x004B;   // LATIN CAPITAL LETTER K
        map[152] = 0x004C;   map[153] = 0x004C;   // LATIN CAPITAL LETTER L
        map[154] = 0x004D;   map[155] = 0x004D;   // LATIN CAPITAL LETTER M
        map[156] = 0x004E;   map[157] = 0x004E;   // LATIN CAPITAL LETTER N
        map[158] = 0x004F;   map[159] = 0x004F;   // LATIN CAPITAL LETTER O
        map[160] = 0x0050;   map[161] = 0x0050;   // LATIN CAPITAL LETTER P
        map[162] = 0x0051;   map[163] = 0x0051;   // LATIN CAPITAL LETTER Q
        map[164] = 0x0052;   map[165] = 0x0052;   // LATIN CAPITAL LETTER R
        map[166] = 0x0053;   map[167] = 0x0053;   // LATIN CAPITAL LETTER S
        map[168] = 0x0054;   map[169] = 0x0054;   // LATIN CAPITAL LETTER T
        map[170] = 0x0055;   map[171] = 0x0055;   // LATIN CAPITAL LETTER U
        map[172] = 0x0056;   map[173] = 0x0056;   // LATIN CAPITAL LETTER V
        map[174] = 0x0057;   map[175] = 0x0057;   // LATIN CAPITAL LETTER W
        map[176] = 0x0058;   map[177] = 0x0058;   // LATIN CAPITAL LETTER X
        map[178] = 0x0059;   map[179] = 0x0059;   // LATIN CAPITAL LETTER Y
        map[180] = 0x005A;   map[181] = 0x005A;   // LATIN CAPITAL LETTER Z
        map[182] = 0x005B;   map[183] = 0x005B;   // LEFT SQUARE BRACKET
        map[184] = 0x005C;   map[185] = 0x005C;   // REVERSE SOLIDUS
        map[186] = 0x005D;   map[187] = 0x005D;   // RIGHT SQUARE BRACKET
        map[188] = 0x005E;   map[189] = 0x005E;   // CIRCUMFLEX ACCENT
        map[190] = 0x005F;   map[191] = 0x005F;   // LOW LINE
        map[192] = 0x0060;   map[193] = 0x0060;   // GRAVE ACCENT
        map[194] = 0x0061;   map[195] = 0x0061;   // LATIN SMALL LETTER A
        map[196] = 0x0062;   map[197] = 0x0062;   // LATIN SMALL LETTER B
        map[198] = 0x0063;   map[199] = 0x0063;   // LATIN SMALL LETTER C
        map[200] = 0x0064;   map[201] = 0x0064;   // LATIN SMALL LETTER D
        map[202] = 0x0065;   map[203] = 0x0065;   // LATIN SMALL LETTER E
        map[204] = 0x0066;   map[205] = 0x0066;   // LATIN SMALL LETTER F
        map[206] = 0x0067;   map[207] = 0x0067;   // LATIN SMALL LETTER G
        map[208] = 0x0068;   map[209] = 0x0068;   // LATIN SMALL LETTER H
        map[210] = 0x0069;   map[211] = 0x0069;   // LATIN SMALL LETTER I
        map[212] = 0x006A;   map[213] = 0x006A;   // LATIN SMALL LETTER J
        map[214] = 0x006B;   map[215] = 0x006B;   // LATIN SMALL LETTER K
        map[216] = 0x006C;   map[217] = 0x006C;   // LATIN SMALL LETTER L
        map[218] = 0x006D;   map[219] = 0x006D;   // LATIN SMALL LETTER M
        map[220] = 0x006E;   map[221] = 0x006E;   // LATIN SMALL LETTER N
        map[222] = 0x006F;   map[223] = 0x006F;   // LATIN SMALL LETTER O
        map[224] = 0x0070;   map[225] = 0x0070;   // LATIN SMALL LETTER P
        map[226] = 0x0071;   map[227] = 0x0071;   // LATIN SMALL LETTER Q
        map[228] = 0x0072;   map[229] = 0x0072;   // LATIN SMALL LETTER R
        map[230] = 0x0073;   map[231] = 0x0073;   // LATIN SMALL LETTER S
        map[232] = 0x0074;   map[233] = 0x0074;   // LATIN SMALL LETTER T
        map[234] = 0x0075;   map[235] = 0x0075;   // LATIN SMALL LETTER U
        map[236] = 0x0076;   map[237] = 0x0076;   // LATIN SMALL LETTER V
        map[238] = 0x0077;   map[239] = 0x0077;   // LATIN SMALL LETTER W
        map[240] = 0x0078;   map[241] = 0x0078;   // LATIN SMALL LETTER X
        map[242] = 0x0079;   map[243] = 0x0079;   // LATIN SMALL LETTER Y
        map[244] = 0x007A;   map[245] = 0x007A;   // LATIN SMALL LETTER Z
        map[246] = 0x007B;   map[247] = 0x007B;   // LEFT CURLY BRACKET
        map[248] = 0x007C;   map[249] = 0x007C;   // VERTICAL LINE
        map[250] = 0x007D;   map[251] = 0x007D;   // RIGHT CURLY BRACKET
        // TILDE at 0x7E is the last byte mapped to itself. Byte 0x7F, the next one, is left out
        // entirely, so the pair layout shifts after this line.
        map[252] = 0x007E;   map[253] = 0x007E;   // TILDE
        // byte 0x7F has no entry
        map[254] = 0x0080;   map[255] = 0x00C4;   // LATIN CAPITAL LETTER A WITH DIAERESIS
        // Because 0x7F has no pair, every byte above it sits one pair lower than its value
        // suggests: byte b is at index 2 * b - 2. For example, 0x81 is at 2 * 129 - 2 = 256, and
        // 0xFF ends the array at 508/509.
        map[256] = 0x0081;   map[257] = 0x00C5;   // LATIN CAPITAL LETTER A WITH RING ABOVE
        map[258] = 0x0082;   map[259] = 0x00C7;   // LATIN CAPITAL LETTER C WITH CEDILLA
        map[260] = 0x0083;   map[261] = 0x00C9;   // LATIN CAPITAL LETTER E WITH ACUTE
        map[262] = 0x0084;   map[263] = 0x00D1;   // LATIN CAPITAL LETTER N WITH TILDE
        map[264] = 0x0085;   map[265] = 0x00D6;   // LATIN CAPITAL LETTER O WITH DIAERESIS
        map[266] = 0x0086;   map[267] = 0x00DC;   // LATIN CAPITAL LETTER U WITH DIAERESIS
        map[268] = 0x0087;   map[269] = 0x00E1;   // LATIN SMALL LETTER A WITH ACUTE
        map[270] = 0x0088;   map[271] = 0x00E0;   // LATIN SMALL LETTER A WITH GRAVE
        map[272] = 0x0089;   map[273] = 0x00E2;   // LATIN SMALL LETTER A WITH CIRCUMFLEX
        map[274] = 0x008A;   map[275] = 0x00E4;   // LATIN SMALL LETTER A WITH DIAERESIS
        map[276] = 0x008B;   map[277] = 0x00E3;   // LATIN SMALL LETTER A WITH TILDE
        map[278] = 0x008C;   map[279] = 0x00E5;   // LATIN SMALL LETTER A WITH RING ABOVE
        map[280] = 0x008D;   map[281] = 0x00E7;   // LATIN SMALL LETTER C WITH CEDILLA
        map[282] = 0x008E;   map[283] = 0x00E9;   // LATIN SMALL LETTER E WITH ACUTE
        map[284] = 0x008F;   map[285] = 0x00E8;   // LATIN SMALL LETTER E WITH GRAVE
        map[286] = 0x0090;   map[287] = 0x00EA;   // LATIN SMALL LETTER E WITH CIRCUMFLEX
        map[288] = 0x0091;   map[289] = 0x00EB;   // LATIN SMALL LETTER E WITH DIAERESIS
        map[290] = 0x0092;   map[291] = 0x00ED;   // LATIN SMALL LETTER I WITH ACUTE
        map[292] = 0x0093;   map[293] = 0x00EC;   // LATIN SMALL LETTER I WITH GRAVE
        map[294] = 0x0094;   map[295] = 0x00EE;   // LATIN SMALL LETTER I WITH CIRCUMFLEX
        map[296] = 0x0095;   map[297] = 0x00EF;   // LATIN SMALL LETTER I WITH DIAERESIS
        map[298] = 0x0096;   map[299] = 0x00F1;   // LATIN SMALL LETTER N WITH TILDE
        map[300] = 0x0097;   map[301] = 0x00F3;   // LATIN SMALL LETTER O WITH ACUTE
        map[302] = 0x0098;   map[303] = 0x00F2;   // LATIN SMALL LETTER O WITH GRAVE
        map[304] = 0x0099;   map[305] = 0x00F4;   // LATIN SMALL LETTER O WITH CIRCUMFLEX
        map[306] = 0x009A;   map[307] = 0x00F6;   // LATIN SMALL LETTER O WITH DIAERESIS
        map[308] = 0x009B;   map[309] = 0x00F5;   // LATIN SMALL LETTER O WITH TILDE
        map[310] = 0x009C;   map[311] = 0x00FA;   // LATIN SMALL LETTER U WITH ACUTE
        map[312] = 0x009D;   map[313] = 0x00F9;   // LATIN SMALL LETTER U WITH GRAVE
        map[314] = 0x009E;   map[315] = 0x00FB;   // LATIN SMALL LETTER U WITH CIRCUMFLEX
        map[316] = 0x009F;   map[317] = 0x00FC;   // LATIN SMALL LETTER U WITH DIAERESIS
        // From byte 0x80 on, byte values and code points no longer coincide in general. Only a
        // few, such as 0xA2, 0xA3, 0xA9, 0xB1 and 0xB5, map to the same value.
        map[318] = 0x00A0;   map[319] = 0x2020;   // DAGGER
        map[320] = 0x00A1;   map[321] = 0x00B0;   // DEGREE SIGN
        map[322] = 0x00A2;   map[323] = 0x00A2;   // CENT SIGN
        map[324] = 0x00A3;   map[325] = 0x00A3;   // POUND SIGN
        map[326] = 0x00A4;   map[327] = 0x00A7;   // SECTION SIGN
        map[328] = 0x00A5;   map[329] = 0x2022;   // BULLET
        map[330] = 0x00A6;   map[331] = 0x00B6;   // PILCROW SIGN
        map[332] = 0x00A7;   map[333] = 0x00DF;   // LATIN SMALL LETTER SHARP S
        map[334] = 0x00A8;   map[335] = 0x00AE;   // REGISTERED SIGN
        map[336] = 0x00A9;   map[337] = 0x00A9;   // COPYRIGHT SIGN
        map[338] = 0x00AA;   map[339] = 0x2122;   // TRADE MARK SIGN
        map[340] = 0x00AB;   map[341] = 0x00B4;   // ACUTE ACCENT
        map[342] = 0x00AC;   map[343] = 0x00A8;   // DIAERESIS
        map[344] = 0x00AD;   map[345] = 0x2260;   // NOT EQUAL TO
        map[346] = 0x00AE;   map[347] = 0x00C6;   // LATIN CAPITAL LETTER AE
        map[348] = 0x00AF;   map[349] = 0x00D8;   // LATIN CAPITAL LETTER O WITH STROKE
        map[350] = 0x00B0;   map[351] = 0x221E;   // INFINITY
        map[352] = 0x00B1;   map[353] = 0x00B1;   // PLUS-MINUS SIGN
        map[354] = 0x00B2;   map[355] = 0x2264;   // LESS-THAN OR EQUAL TO
        map[356] = 0x00B3;   map[357] = 0x2265;   // GREATER-THAN OR EQUAL TO
        map[358] = 0x00B4;   map[359] = 0x00A5;   // YEN SIGN
        map[360] = 0x00B5;   map[361] = 0x00B5;   // MICRO SIGN
        map[362] = 0x00B6;   map[363] = 0x2202;   // PARTIAL DIFFERENTIAL
        map[364] = 0x00B7;   map[365] = 0x2211;   // N-ARY SUMMATION
        map[366] = 0x00B8;   map[367] = 0x220F;   // N-ARY PRODUCT
        map[368] = 0x00B9;   map[369] = 0x03C0;   // GREEK SMALL LETTER PI
        map[370] = 0x00BA;   map[371] = 0x222B;   // INTEGRAL
        map[372] = 0x00BB;   map[373] = 0x00AA;   // FEMININE ORDINAL INDICATOR
        map[374] = 0x00BC;   map[375] = 0x00BA;   // MASCULINE ORDINAL INDICATOR
        map[376] = 0x00BD;   map[377] = 0x03A9;   // GREEK CAPITAL LETTER OMEGA
        map[378] = 0x00BE;   map[379] = 0x00E6;   // LATIN SMALL LETTER AE
        map[380] = 0x00BF;   map[381] = 0x00F8;   // LATIN SMALL LETTER O WITH STROKE
        map[382] = 0x00C0;   map[383] = 0x00BF;   // INVERTED QUESTION MARK
        map[384] = 0x00C1;   map[385] = 0x00A1;   // INVERTED EXCLAMATION MARK
        map[386] = 0x00C2;   map[387] = 0x00AC;   // NOT SIGN
        map[388] = 0x00C3;   map[389] = 0x221A;   // SQUARE ROOT
        map[390] = 0x00C4;   map[391] = 0x0192;   // LATIN SMALL LETTER F WITH HOOK
        map[392] = 0x00C5;   map[393] = 0x2248;   // ALMOST EQUAL TO
        map[394] = 0x00C6;   map[395] = 0x2206;   // INCREMENT
        map[396] = 0x00C7;   map[397] = 0x00AB;   // LEFT-POINTING DOUBLE ANGLE QUOTATION MARK
        map[398] = 0x00C8;   map[399] = 0x00BB;   // RIGHT-POINTING DOUBLE ANGLE QUOTATION MARK
        map[400] = 0x00C9;   map[401] = 0x2026;   // HORIZONTAL ELLIPSIS
        // NO-BREAK SPACE sits at byte 0xCA, not at 0xA0 as in ISO-8859-1. Byte 0xA0 here is
        // DAGGER.
        map[402] = 0x00CA;   map[403] = 0x00A0;   // NO-BREAK SPACE
        map[404] = 0x00CB;   map[405] = 0x00C0;   // LATIN CAPITAL LETTER A WITH GRAVE
        map[406] = 0x00CC;   map[407] = 0x00C3;   // LATIN CAPITAL LETTER A WITH TILDE
        map[408] = 0x00CD;   map[409] = 0x00D5;   // LATIN CAPITAL LETTER O WITH TILDE
        map[410] = 0x00CE;   map[411] = 0x0152;   // LATIN CAPITAL LIGATURE OE
        map[412] = 0x00CF;   map[413] = 0x0153;   // LATIN SMALL LIGATURE OE
        map[414] = 0x00D0;   map[415] = 0x2013;   // EN DASH
        map[416] = 0x00D1;   map[417] = 0x2014;   // EM DASH
        map[418] = 0x00D2;   map[419] = 0x201C;   // LEFT DOUBLE QUOTATION MARK
        map[420] = 0x00D3;   map[421] = 0x201D;   // RIGHT DOUBLE QUOTATION MARK
        map[422] = 0x00D4;   map[423] = 0x2018;   // LEFT SINGLE QUOTATION MARK
        map[424] = 0x00D5;   map[425] = 0x2019;   // RIGHT SINGLE QUOTATION MARK
        map[426] = 0x00D6;   map[427] = 0x00F7;   // DIVISION SIGN
        map[428] = 0x00D7;   map[429] = 0x25CA;   // LOZENGE
        map[430] = 0x00D8;   map[431] = 0x00FF;   // LATIN SMALL LETTER Y WITH DIAERESIS
        map[432] = 0x00D9;   map[433] = 0x0178;   // LATIN CAPITAL LETTER Y WITH DIAERESIS
        map[434] = 0x00DA;   map[435] = 0x011E;   // LATIN CAPITAL LETTER G WITH BREVE
        map[436] = 0x00DB;   map[437] = 0x011F;   // LATIN SMALL LETTER G WITH BREVE
        map[438] = 0x00DC;   map[439] = 0x0130;   // LATIN CAPITAL LETTER I WITH DOT ABOVE
        map[440] = 0x00DD;   map[441] = 0x0131;   // LATIN SMALL LETTER DOTLESS I
        map[442] = 0x00DE;   map[443] = 0x015E;   // LATIN CAPITAL LETTER S WITH CEDILLA
        map[444] = 0x00DF;   map[445] = 0x015F;   // LATIN SMALL LETTER S WITH CEDILLA
        map[446] = 0x00E0;   map[447] = 0x2021;   // DOUBLE DAGGER
        map[448] = 0x00E1;   map[449] = 0x00B7;   // MIDDLE DOT
        map[450] = 0x00E2;   map[451] = 0x201A;   // SINGLE LOW-9 QUOTATION MARK
        map[452] = 0x00E3;   map[453] = 0x201E;   // DOUBLE LOW-9 QUOTATION MARK
        map[454] = 0x00E4;   map[455] = 0x2030;   // PER MILLE SIGN
        map[456] = 0x00E5;   map[457] = 0x00C2;   // LATIN CAPITAL LETTER A WITH CIRCUMFLEX
        map[458] = 0x00E6;   map[459] = 0x00CA;   // LATIN CAPITAL LETTER E WITH CIRCUMFLEX
        map[460] = 0x00E7;   map[461] = 0x00C1;   // LATIN CAPITAL LETTER A WITH ACUTE
        map[462] = 0x00E8;   map[463] = 0x00CB;   // LATIN CAPITAL LETTER E WITH DIAERESIS
        map[464] = 0x00E9;   map[465] = 0x00C8;   // LATIN CAPITAL LETTER E WITH GRAVE
        map[466] = 0x00EA;   map[467] = 0x00CD;   // LATIN CAPITAL LETTER I WITH ACUTE
        map[468] = 0x00EB;   map[469] = 0x00CE;   // LATIN CAPITAL LETTER I WITH CIRCUMFLEX
        map[470] = 0x00EC;   map[471] = 0x00CF;   // LATIN CAPITAL LETTER I WITH DIAERESIS
        map[472] = 0x00ED;   map[473] = 0x00CC;   // LATIN CAPITAL LETTER I WITH GRAVE
        map[474] = 0x00EE;   map[475] = 0x00D3;   // LATIN CAPITAL LETTER O WITH ACUTE
        map[476] = 0x00EF;   map[477] = 0x00D4;   // LATIN CAPITAL LETTER O WITH CIRCUMFLEX
        // Byte 0xF0 maps into the Unicode Private Use Area at U+F8FF. It shows the intended glyph
        // only with a font that assigns one there, and no other byte in the table maps to it.
        map[478] = 0x00F0;   map[479] = 0xF8FF;   // Apple logo
        map[480] = 0x00F1;   map[481] = 0x00D2;   // LATIN CAPITAL LETTER O WITH GRAVE
        map[482] = 0x00F2;   map[483] = 0x00DA;   // LATIN CAPITAL LETTER U WITH ACUTE
        map[484] = 0x00F3;   map[485] = 0x00DB;   // LATIN CAPITAL LETTER U WITH CIRCUMFLEX
        map[486] = 0x00F4;   map[487] = 0x00D9;   // LATIN CAPITAL LETTER U WITH GRAVE
        // U+F8A0 is also a Private Use Area value. Together with U+F8FF at 0xF0, it is the largest
        // code point in the table. Every value here is at most 0xFFFF, so each fits in a single
        // Java char.
        map[488] = 0x00F5;   map[489] = 0xF8A0;   // private use
        map[490] = 0x00F6;   map[491] = 0x02C6;   // MODIFIER LETTER CIRCUMFLEX ACCENT
        map[492] = 0x00F7;   map[493] = 0x02DC;   // SMALL TILDE
        map[494] = 0x00F8;   map[495] = 0x00AF;   // MACRON
        map[496] = 0x00F9;   map[497] = 0x02D8;   // BREVE
        map[498] = 0x00FA;   map[499] = 0x02D9;   // DOT ABOVE
        map[500] = 0x00FB;   map[501] = 0x02DA;   // RING ABOVE
        map[502] = 0x00FC;   map[503] = 0x00B8;   // CEDILLA
        map[504] = 0x00FD;   map[505] = 0x02DD;   // DOUBLE ACUTE ACCENT
        map[506] = 0x00FE;   map[507] = 0x02DB;   // OGONEK
        map[508] = 0x00FF;   map[509] = 0x02C7;   // CARON
    }

    /**
     * The array itself is returned, not a copy, so any write through this reference changes the
     * table seen by every instance.
     */
    @Override
    protected int[] getTranslationMap() {
        return	map;
    }

}
