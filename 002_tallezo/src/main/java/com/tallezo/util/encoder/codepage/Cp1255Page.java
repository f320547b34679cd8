/*
 * Supplies a fixed lookup table that pairs each Windows codepage 1255 byte value with a unicode
 * code point, for use by the shared logic in AbstractCodePage. The table is one flat int array
 * filled once by a static initializer when the class loads, and every instance shares it.
 * getTranslationMap hands that array to the base class. How lookups use the pairs is decided by
 * the base class. This class only fixes the data, its pair layout and its ascending order.
 */
package com.tallezo.util.encoder.codepage;

/**
 * Provides a translation from Windows Codepage 1255 (Hebrew) to unicode.
 * <P>
 * The map holds consecutive pairs of (codepage value, unicode value).
 */
public class Cp1255Page extends AbstractCodePage
{

    /**
     * Holds 233 pairs laid out flat, so the pair for entry k sits at indices 2k (codepage value)
     * and 2k+1 (unicode value), and 466 is exactly 2 times 233. Codepage values rise strictly from
     * index to index across the whole array. Changing the size without adding or removing whole
     * pairs would leave a half pair or a trailing pair of zeros. Pair 0 is never assigned: Java
     * zero-fills new int arrays, so indices 0 and 1 give the pair (0, 0).
     */
    private static final int[] map = new int[466];
    
    static {
        // Codepage values 1 to 127 map to the same unicode value, one pair per value. For example,
        // value 65 is written at index 130 and its unicode value 65 at index 131.
        map[2] = 1;
        map[3] = 1;
        map[4] = 2;
        map[5] = 2;
        map[6] = 3;
        map[7] = 3;
        map[8] = 4;
        map[9] = 4;
        map[10] = 5;
        map[11] = 5;
        map[12] = 6;
        map[13] = 6;
        map[14] = 7;
        map[15] = 7;
        map[16] = 8;
        map[17] = 8;
        map[18] = 9;
        map[19] = 9;
        map[20] = 10;
        map[21] = 10;
        map[22] = 11;
        map[23] = 11;
        map[24] = 12;
        map[25] = 12;
        map[26] = 13;
        map[27] = 13;
        map[28] = 14;
        map[29] = 14;
        map[30] = 15;
        map[31] = 15;
        map[32] = 16;
        map[33] = 16;
        map[34] = 17;
        map[35] = 17;
        map[36] = 18;
        map[37] = 18;
        map[38] = 19;
        map[39] = 19;
        map[40] = 20;
        map[41] = 20;
        map[42] = 21;
        map[43] = 21;
        map[44] = 22;
        map[45] = 22;
        map[46] = 23;
        map[47] = 23;
        map[48] = 24;
        map[49] = 24;
        map[50] = 25;
        map[51] = 25;
        map[52] = 26;
        map[53] = 26;
        map[54] = 27;
        map[55] = 27;
        map[56] = 28;
        map[57] = 28;
        map[58] = 29;
        map[59] = 29;
        map[60] = 30;
        map[61] = 30;
        map[62] = 31;
        map[63] = 31;
        map[64] = 32;
        map[65] = 32;
        map[66] = 33;
        map[67] = 33;
        map[68] = 34;
        map[69] = 34;
        map[70] = 35;
        map[71] = 35;
        map[72] = 36;
        map[73] = 36;
        map[74] = 37;
        map[75] = 37;
        map[76] = 38;
        map[77] = 38;
        map[78] = 39;
        map[79] = 39;
        map[80] = 40;
        map[81] = 40;
        map[82] = 41;
        map[83] = 41;
        map[84] = 42;
        map[85] = 42;
        map[86] = 43;
        map[87] = 43;
        map[88] = 44;
        map[89] = 44;
        map[90] = 45;
        map[91] = 45;
        map[92] = 46;
        map[93] = 46;
        map[94] = 47;
        map[95] = 47;
        map[96] = 48;
        map[97] = 48;
        map[98] = 49;
        map[99] = 49;
        map[100] = 50;
        map[101] = 50;
        map[102] = 51;
        map[103] = 51;
        map[104] = 52;
        map[105] = 52;
        map[106] = 53;
        map[107] = 53;
        map[108] = 54;
        map[109] = 54;
        map[110] = 55;
        map[111] = 55;
        map[112] = 56;
        map[113] = 56;
        map[114] = 57;
        map[115] = 57;
        map[116] = 58;
        map[117] = 58;
        map[118] = 59;
        map[119] = 59;
        map[120] = 60;
        map[121] = 60;
        map[122] = 61;
        map[123] = 61;
        map[124] = 62;
        map[125] = 62;
        map[126] = 63;
        map[127] = 63;
        map[128] = 64;
        map[129] = 64;
        map[130] = 65;
        map[131] = 65;
        map[132] = 66;
        map[133] = 66;
        map[134] = 67;
        map[135] = 67;
        map[136] = 68;
        map[137] = 68;
        map[138] = 69;
        map[139] = 69;
        map[140] = 70;
        map[141] = 70;
        map[142] = 71;
        map[143] = 71;
        map[144] = 72;
        map[145] = 72;
        map[146] = 73;
        map[147] = 73;
        map[148] = 74;
        map[149] = 74;
        map[150] = 75;
        map[151] = 75;
        map[152] = 76;
        map[153] = 76;
        map[154] = 77;
        map[155] = 77;
        map[156] = 78;
        map[157] = 78;
        map[158] = 79;
        map[159] = 79;
        map[160] = 80;
        map[161] = 80;
        map[162] = 81;
        map[163] = 81;
        map[164] = 82;
        map[165] = 82;
        map[166] = 83;
        map[167] = 83;
        map[168] = 84;
        map[169] = 84;
        map[170] = 85;
        map[171] = 85;
        map[172] = 86;
        map[173] = 86;
        map[174] = 87;
        map[175] = 87;
        map[176] = 88;
        map[177] = 88;
        map[178] = 89;
        map[179] = 89;
        map[180] = 90;
        map[181] = 90;
        map[182] = 91;
        map[183] = 91;
        map[184] = 92;
        map[185] = 92;
        map[186] = 93;
        map[187] = 93;
        map[188] = 94;
        map[189] = 94;
        map[190] = 95;
        map[191] = 95;
        map[192] = 96;
        map[193] = 96;
        map[194] = 97;
        map[195] = 97;
        map[196] = 98;
        map[197] = 98;
        map[198] = 99;
        map[199] = 99;
        map[200] = 100;
        map[201] = 100;
        map[202] = 101;
        map[203] = 101;
        map[204] = 102;
        map[205] = 102;
        map[206] = 103;
        map[207] = 103;
        map[208] = 104;
        map[209] = 104;
        map[210] = 105;
        map[211] = 105;
        map[212] = 106;
        map[213] = 106;
        map[214] = 107;
        map[215] = 107;
        map[216] = 108;
        map[217] = 108;
        map[218] = 109;
        map[219] = 109;
        map[220] = 110;
        map[221] = 110;
        map[222] = 111;
        map[223] = 111;
        map[224] = 112;
        map[225] = 112;
        map[226] = 113;
        map[227] = 113;
        map[228] = 114;
        map[229] = 114;
        map[230] = 115;
        map[231] = 115;
        map[232] = 116;
        map[233] = 116;
        map[234] = 117;
        map[235] = 117;
        map[236] = 118;
        map[237] = 118;
        map[238] = 119;
        map[239] = 119;
        map[240] = 120;
        map[241] = 120;
        map[242] = 121;
        map[243] = 121;
        map[244] = 122;
        map[245] = 122;
        map[246] = 123;
        map[247] = 123;
        map[248] = 124;
        map[249] = 124;
        map[250] = 125;
        map[251] = 125;
        map[252] = 126;
        map[253] = 126;
        map[254] = 127;
        map[255] = 127;
        // Codepage values from 128 up are not all present. The codes 129, 138, 140 to 144, 154,
        // 156 to 159, 202, 217 to 223, 251, 252 and 255 have no pair. That makes 23 gaps, which is
        // why only 105 pairs follow here and not 128. Pair indices therefore stop matching
        // codepage values from this point on: code 128 sits at indices 256 and 257 and maps to
        // 8364, while code 130 sits at 258 and 259.
        map[256] = 128;
        map[257] = 8364;
        map[258] = 130;
        map[259] = 8218;
        map[260] = 131;
        map[261] = 402;
        map[262] = 132;
        map[263] = 8222;
        map[264] = 133;
        map[265] = 8230;
        map[266] = 134;
        map[267] = 8224;
        map[268] = 135;
        map[269] = 8225;
        map[270] = 136;
        map[271] = 710;
        map[272] = 137;
        map[273] = 8240;
        map[274] = 139;
        map[275] = 8249;
        map[276] = 145;
        map[277] = 8216;
        map[278] = 146;
        map[279] = 8217;
        map[280] = 147;
        map[281] = 8220;
        map[282] = 148;
        map[283] = 8221;
        map[284] = 149;
        map[285] = 8226;
        map[286] = 150;
        map[287] = 8211;
        map[288] = 151;
        map[289] = 8212;
        map[290] = 152;
        map[291] = 732;
        map[292] = 153;
        map[293] = 8482;
        map[294] = 155;
        map[295] = 8250;
        // Codes 160 to 191 mostly map to themselves. The exceptions are 164 to 8362, 170 to 215
        // and 186 to 247, so a code being in this range does not mean an identity mapping.
        map[296] = 160;
        map[297] = 160;
        map[298] = 161;
        map[299] = 161;
        map[300] = 162;
        map[301] = 162;
        map[302] = 163;
        map[303] = 163;
        // Code 170 maps to 215, but codepage value 215 appears again later at index 404 with a
        // different unicode value. The two fields are unrelated numbers and must not be confused.
        map[304] = 164;
        map[305] = 8362;
        map[306] = 165;
        map[307] = 165;
        map[308] = 166;
        map[309] = 166;
        map[310] = 167;
        map[311] = 167;
        map[312] = 168;
        map[313] = 168;
        map[314] = 169;
        map[315] = 169;
        map[316] = 170;
        map[317] = 215;
        map[318] = 171;
        map[319] = 171;
        map[320] = 172;
        map[321] = 172;
        map[322] = 173;
        map[323] = 173;
        map[324] = 174;
        map[325] = 174;
        map[326] = 175;
        map[327] = 175;
        map[328] = 176;
        map[329] = 176;
        map[330] = 177;
        map[331] = 177;
        map[332] = 178;
        map[333] = 178;
        map[334] = 179;
        map[335] = 179;
        map[336] = 180;
        map[337] = 180;
        map[338] = 181;
        map[339] = 181;
        map[340] = 182;
        map[341] = 182;
        map[342] = 183;
        map[343] = 183;
        map[344] = 184;
        map[345] = 184;
        map[346] = 185;
        map[347] = 185;
        map[348] = 186;
        map[349] = 247;
        map[350] = 187;
        map[351] = 187;
        map[352] = 188;
        map[353] = 188;
        map[354] = 189;
        map[355] = 189;
        map[356] = 190;
        map[357] = 190;
        map[358] = 191;
        map[359] = 191;
        // Codes 192 to 201 map to a run of consecutive unicode values, found by adding 1264. For
        // example, 192 + 1264 = 1456 and 201 + 1264 = 1465.
        map[360] = 192;
        map[361] = 1456;
        map[362] = 193;
        map[363] = 1457;
        map[364] = 194;
        map[365] = 1458;
        map[366] = 195;
        map[367] = 1459;
        map[368] = 196;
        map[369] = 1460;
        map[370] = 197;
        map[371] = 1461;
        map[372] = 198;
        map[373] = 1462;
        map[374] = 199;
        map[375] = 1463;
        map[376] = 200;
        map[377] = 1464;
        map[378] = 201;
        map[379] = 1465;
        // Code 202 is skipped, but the offset of 1264 still holds for 203 to 211. For example, 203
        // + 1264 = 1467, so unicode 1466 never appears in the table.
        map[380] = 203;
        map[381] = 1467;
        map[382] = 204;
        map[383] = 1468;
        map[384] = 205;
        map[385] = 1469;
        map[386] = 206;
        map[387] = 1470;
        map[388] = 207;
        map[389] = 1471;
        map[390] = 208;
        map[391] = 1472;
        map[392] = 209;
        map[393] = 1473;
        map[394] = 210;
        map[395] = 1474;
        map[396] = 211;
        map[397] = 1475;
        // Codes 212 to 216 use a different offset, 1308. For example, 212 + 1308 = 1520 and 216 +
        // 1308 = 1524.
        map[398] = 212;
        map[399] = 1520;
        map[400] = 213;
        map[401] = 1521;
        map[402] = 214;
        map[403] = 1522;
        map[404] = 215;
        map[405] = 1523;
        map[406] = 216;
        map[407] = 1524;
        // After the gap from 217 to 223, codes 224 to 250 map to unicode 1488 to 1514 with an
        // offset of 1264 again. For example, 224 + 1264 = 1488 and 250 + 1264 = 1514.
        map[408] = 224;
        map[409] = 1488;
        map[410] = 225;
        map[411] = 1489;
        map[412] = 226;
        map[413] = 1490;
        map[414] = 227;
        map[415] = 1491;
        map[416] = 228;
        map[417] = 1492;
        map[418] = 229;
        map[419] = 1493;
        map[420] = 230;
        map[421] = 1494;
        map[422] = 231;
        map[423] = 1495;
        map[424] = 232;
        map[425] = 1496;
        map[426] = 233;
        map[427] = 1497;
        map[428] = 234;
        map[429] = 1498;
        map[430] = 235;
        map[431] = 1499;
        map[432] = 236;
        map[433] = 1500;
        map[434] = 237;
        map[435] = 1501;
        map[436] = 238;
        map[437] = 1502;
        map[438] = 239;
        map[439] = 1503;
        map[440] = 240;
        map[441] = 1504;
        map[442] = 241;
        map[443] = 1505;
        map[444] = 242;
        map[445] = 1506;
        map[446] = 243;
        map[447] = 1507;
        map[448] = 244;
        map[449] = 1508;
        map[450] = 245;
        map[451] = 1509;
        map[452] = 246;
        map[453] = 1510;
        map[454] = 247;
        map[455] = 1511;
        map[456] = 248;
        map[457] = 1512;
        map[458] = 249;
        map[459] = 1513;
        map[460] = 250;
        map[461] = 1514;
        // The last two pairs, 253 to 8206 and 254 to 8207, fill indices 462 to 465. Index 465 is
        // the final slot of the 466-element array.
        map[462] = 253;
        map[463] = 8206;
        map[464] = 254;
        map[465] = 8207;
    }

    /**
     * @see AbstractCodePage#getTranslationMap()
     */
    @Override
    protected int[] getTranslationMap()
    {
        // Returns the same static array on every call and for every instance, with no copy. Any
        // write made through the returned reference would change the mapping for all users of this
        // class.
        return map;
    }

}
