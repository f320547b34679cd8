package com.tallezo.util.encoder.codepage;

/**
 * This code page gets all of its byte-to-code-point translation from the fixed table built in the
 * static block. The class adds no other state.
 */
public class Cp1252Page extends AbstractCodePage {

    /**
     * The table holds 502 ints as 251 (byte, code point) pairs: slot k uses ints 2k and 2k+1.
     * Bytes rise with slot index from 0x00 to 0xFF. The five bytes 0x81, 0x8D, 0x8F, 0x90 and 0x9D
     * have no pair at all, which is why the count is 251 and not 256.
     */
    private static final int[] map;
    static {
        // 251 (byte, code point) pairs; pair 0 is left as (0, 0)
        int[] unicodeMap = new int[251 * 2];
        
        //BOOKMARK ASCII
        unicodeMap[2*0x01] = 0x01;
        // Each ASCII byte fills the slot equal to its own value and maps to itself; 0x01 uses ints
        // 2 and 3. Byte 0x00 gets no explicit pair: Java zero-fills a new int array, so slot 0
        // reads as (0, 0).
        unicodeMap[2*0x01 + 1] = 0x01;
        
        unicodeMap[2*0x02] = 0x02;
        unicodeMap[2*0x02 + 1] = 0x02;
        
        unicodeMap[2*0x03] = 0x03;
        unicodeMap[2*0x03 + 1] = 0x03;
        
        unicodeMap[2*0x04] = 0x04;
        unicodeMap[2*0x04 + 1] = 0x04;
        
        unicodeMap[2*0x05] = 0x05;
        unicodeMap[2*0x05 + 1] = 0x05;
        
        unicodeMap[2*0x06] = 0x06;
        unicodeMap[2*0x06 + 1] = 0x06;
        
        unicodeMap[2*0x07] = 0x07;
        unicodeMap[2*0x07 + 1] = 0x07;
        
        unicodeMap[2*0x08] = 0x08;
        unicodeMap[2*0x08 + 1] = 0x08;
        
        unicodeMap[2*0x09] = 0x09;
        unicodeMap[2*0x09 + 1] = 0x09;
        
        unicodeMap[2*0x0A] = 0x0A;
        unicodeMap[2*0x0A + 1] = 0x0A;
        
        unicodeMap[2*0x0B] = 0x0B;
        unicodeMap[2*0x0B + 1] = 0x0B;
        
        unicodeMap[2*0x0C] = 0x0C;
        unicodeMap[2*0x0C + 1] = 0x0C;
        
        unicodeMap[2*0x0D] = 0x0D;
        unicodeMap[2*0x0D + 1] = 0x0D;
        
        unicodeMap[2*0x0E] = 0x0E;
        unicodeMap[2*0x0E + 1] = 0x0E;
        
        unicodeMap[2*0x0F] = 0x0F;
        unicodeMap[2*0x0F + 1] = 0x0F;
        
        unicodeMap[2*0x10] = 0x10;
        unicodeMap[2*0x10 + 1] = 0x10;
        
        unicodeMap[2*0x11] = 0x11;
        unicodeMap[2*0x11 + 1] = 0x11;
        
        unicodeMap[2*0x12] = 0x12;
        unicodeMap[2*0x12 + 1] = 0x12;
        
        unicodeMap[2*0x13] = 0x13;
        unicodeMap[2*0x13 + 1] = 0x13;
        
        unicodeMap[2*0x14] = 0x14;
        unicodeMap[2*0x14 + 1] = 0x14;
        
        unicodeMap[2*0x15] = 0x15;
        unicodeMap[2*0x15 + 1] = 0x15;
        
        unicodeMap[2*0x16] = 0x16;
        unicodeMap[2*0x16 + 1] = 0x16;
        
        unicodeMap[2*0x17] = 0x17;
        unicodeMap[2*0x17 + 1] = 0x17;
        
        unicodeMap[2*0x18] = 0x18;
        unicodeMap[2*0x18 + 1] = 0x18;
        
        unicodeMap[2*0x19] = 0x19;
        unicodeMap[2*0x19 + 1] = 0x19;
        
        unicodeMap[2*0x1A] = 0x1A;
        unicodeMap[2*0x1A + 1] = 0x1A;
        
        unicodeMap[2*0x1B] = 0x1B;
        unicodeMap[2*0x1B + 1] = 0x1B;
        
        unicodeMap[2*0x1C] = 0x1C;
        unicodeMap[2*0x1C + 1] = 0x1C;
        
        unicodeMap[2*0x1D] = 0x1D;
        unicodeMap[2*0x1D + 1] = 0x1D;
        
        unicodeMap[2*0x1E] = 0x1E;
        unicodeMap[2*0x1E + 1] = 0x1E;
        
        unicodeMap[2*0x1F] = 0x1F;
        unicodeMap[2*0x1F + 1] = 0x1F;
        
        unicodeMap[2*0x20] = 0x20;
        unicodeMap[2*0x20 + 1] = 0x20;
        
        unicodeMap[2*0x21] = 0x21;
        unicodeMap[2*0x21 + 1] = 0x21;
        
        unicodeMap[2*0x22] = 0x22;
        unicodeMap[2*0x22 + 1] = 0x22;
        
        unicodeMap[2*0x23] = 0x23;
        unicodeMap[2*0x23 + 1] = 0x23;
        
        unicodeMap[2*0x24] = 0x24;
        unicodeMap[2*0x24 + 1] = 0x24;
        
        unicodeMap[2*0x25] = 0x25;
        unicodeMap[2*0x25 + 1] = 0x25;
        
        unicodeMap[2*0x26] = 0x26;
        unicodeMap[2*0x26 + 1] = 0x26;
        
        unicodeMap[2*0x27] = 0x27;
        unicodeMap[2*0x27 + 1] = 0x27;
        
        unicodeMap[2*0x28] = 0x28;
        unicodeMap[2*0x28 + 1] = 0x28;
        
        unicodeMap[2*0x29] = 0x29;
        unicodeMap[2*0x29 + 1] = 0x29;
        
        unicodeMap[2*0x2A] = 0x2A;
        unicodeMap[2*0x2A + 1] = 0x2A;
        
        unicodeMap[2*0x2B] = 0x2B;
        unicodeMap[2*0x2B + 1] = 0x2B;
        
        unicodeMap[2*0x2C] = 0x2C;
        unicodeMap[2*0x2C + 1] = 0x2C;
        
        unicodeMap[2*0x2D] = 0x2D;
        unicodeMap[2*0x2D + 1] = 0x2D;
        
        unicodeMap[2*0x2E] = 0x2E;
        unicodeMap[2*0x2E + 1] = 0x2E;
        
        unicodeMap[2*0x2F] = 0x2F;
        unicodeMap[2*0x2F + 1] = 0x2F;
        
        unicodeMap[2*0x30] = 0x30;
        unicodeMap[2*0x30 + 1] = 0x30;
        
        unicodeMap[2*0x31] = 0x31;
        unicodeMap[2*0x31 + 1] = 0x31;
        
        unicodeMap[2*0x32] = 0x32;
        unicodeMap[2*0x32 + 1] = 0x32;
        
        unicodeMap[2*0x33] = 0x33;
        unicodeMap[2*0x33 + 1] = 0x33;
        
        unicodeMap[2*0x34] = 0x34;
        unicodeMap[2*0x34 + 1] = 0x34;
        
        unicodeMap[2*0x35] = 0x35;
        unicodeMap[2*0x35 + 1] = 0x35;
        
        unicodeMap[2*0x36] = 0x36;
        unicodeMap[2*0x36 + 1] = 0x36;
        
        unicodeMap[2*0x37] = 0x37;
        unicodeMap[2*0x37 + 1] = 0x37;
        
        unicodeMap[2*0x38] = 0x38;
        unicodeMap[2*0x38 + 1] = 0x38;
        
        unicodeMap[2*0x39] = 0x39;
        unicodeMap[2*0x39 + 1] = 0x39;
        
        unicodeMap[2*0x3A] = 0x3A;
        unicodeMap[2*0x3A + 1] = 0x3A;
        
        unicodeMap[2*0x3B] = 0x3B;
        unicodeMap[2*0x3B + 1] = 0x3B;
        
        unicodeMap[2*0x3C] = 0x3C;
        unicodeMap[2*0x3C + 1] = 0x3C;
        
        unicodeMap[2*0x3D] = 0x3D;
        unicodeMap[2*0x3D + 1] = 0x3D;
        
        unicodeMap[2*0x3E] = 0x3E;
        unicodeMap[2*0x3E + 1] = 0x3E;
        
        unicodeMap[2*0x3F] = 0x3F;
        unicodeMap[2*0x3F + 1] = 0x3F;
        
        unicodeMap[2*0x40] = 0x40;
        unicodeMap[2*0x40 + 1] = 0x40;
        
        unicodeMap[2*0x41] = 0x41;
        unicodeMap[2*0x41 + 1] = 0x41;
        
        unicodeMap[2*0x42] = 0x42;
        unicodeMap[2*0x42 + 1] = 0x42;
        
        unicodeMap[2*0x43] = 0x43;
        unicodeMap[2*0x43 + 1] = 0x43;
        
        unicodeMap[2*0x44] = 0x44;
        unicodeMap[2*0x44 + 1] = 0x44;
        
        unicodeMap[2*0x45] = 0x45;
        unicodeMap[2*0x45 + 1] = 0x45;
        
        unicodeMap[2*0x46] = 0x46;
        unicodeMap[2*0x46 + 1] = 0x46;
        
        unicodeMap[2*0x47] = 0x47;
        unicodeMap[2*0x47 + 1] = 0x47;
        
        unicodeMap[2*0x48] = 0x48;
        unicodeMap[2*0x48 + 1] = 0x48;
        
        unicodeMap[2*0x49] = 0x49;
        unicodeMap[2*0x49 + 1] = 0x49;
        
        unicodeMap[2*0x4A] = 0x4A;
        unicodeMap[2*0x4A + 1] = 0x4A;
        
        unicodeMap[2*0x4B] = 0x4B;
        unicodeMap[2*0x4B + 1] = 0x4B;
        
        unicodeMap[2*0x4C] = 0x4C;
        unicodeMap[2*0x4C + 1] = 0x4C;
        
        unicodeMap[2*0x4D] = 0x4D;
        unicodeMap[2*0x4D + 1] = 0x4D;
        
        unicodeMap[2*0x4E] = 0x4E;
        unicodeMap[2*0x4E + 1] = 0x4E;
        
        unicodeMap[2*0x4F] = 0x4F;
        unicodeMap[2*0x4F + 1] = 0x4F;
        
        unicodeMap[2*0x50] = 0x50;
        unicodeMap[2*0x50 + 1] = 0x50;
        
        unicodeMap[2*0x51] = 0x51;
        unicodeMap[2*0x51 + 1] = 0x51;
        
        unicodeMap[2*0x52] = 0x52;
        unicodeMap[2*0x52 + 1] = 0x52;
        
        unicodeMap[2*0x53] = 0x53;
        unicodeMap[2*0x53 + 1] = 0x53;
        
        unicodeMap[2*0x54] = 0x54;
        unicodeMap[2*0x54 + 1] = 0x54;
        
        unicodeMap[2*0x55] = 0x55;
        unicodeMap[2*0x55 + 1] = 0x55;
        
        unicodeMap[2*0x56] = 0x56;
        unicodeMap[2*0x56 + 1] = 0x56;
        
        unicodeMap[2*0x57] = 0x57;
        unicodeMap[2*0x57 + 1] = 0x57;
        
        unicodeMap[2*0x58] = 0x58;
        unicodeMap[2*0x58 + 1] = 0x58;
        
        unicodeMap[2*0x59] = 0x59;
        unicodeMap[2*0x59 + 1] = 0x59;
        
        unicodeMap[2*0x5A] = 0x5A;
        unicodeMap[2*0x5A + 1] = 0x5A;
        
        unicodeMap[2*0x5B] = 0x5B;
        unicodeMap[2*0x5B + 1] = 0x5B;
        
        unicodeMap[2*0x5C] = 0x5C;
        unicodeMap[2*0x5C + 1] = 0x5C;
        
        unicodeMap[2*0x5D] = 0x5D;
        unicodeMap[2*0x5D + 1] = 0x5D;
        
        unicodeMap[2*0x5E] = 0x5E;
        unicodeMap[2*0x5E + 1] = 0x5E;
        
        unicodeMap[2*0x5F] = 0x5F;
        unicodeMap[2*0x5F + 1] = 0x5F;
        
        unicodeMap[2*0x60] = 0x60;
        unicodeMap[2*0x60 + 1] = 0x60;
        
        unicodeMap[2*0x61] = 0x61;
        unicodeMap[2*0x61 + 1] = 0x61;
        
        unicodeMap[2*0x62] = 0x62;
        unicodeMap[2*0x62 + 1] = 0x62;
        
        unicodeMap[2*0x63] = 0x63;
        unicodeMap[2*0x63 + 1] = 0x63;
        
        unicodeMap[2*0x64] = 0x64;
        unicodeMap[2*0x64 + 1] = 0x64;
        
        unicodeMap[2*0x65] = 0x65;
        unicodeMap[2*0x65 + 1] = 0x65;
        
        unicodeMap[2*0x66] = 0x66;
        unicodeMap[2*0x66 + 1] = 0x66;
        
        unicodeMap[2*0x67] = 0x67;
        unicodeMap[2*0x67 + 1] = 0x67;
        
        unicodeMap[2*0x68] = 0x68;
        unicodeMap[2*0x68 + 1] = 0x68;
        
        unicodeMap[2*0x69] = 0x69;
        unicodeMap[2*0x69 + 1] = 0x69;
        
        unicodeMap[2*0x6A] = 0x6A;
        unicodeMap[2*0x6A + 1] = 0x6A;
        
        unicodeMap[2*0x6B] = 0x6B;
        unicodeMap[2*0x6B + 1] = 0x6B;
        
        unicodeMap[2*0x6C] = 0x6C;
        unicodeMap[2*0x6C + 1] = 0x6C;
        
        unicodeMap[2*0x6D] = 0x6D;
        unicodeMap[2*0x6D + 1] = 0x6D;
        
        unicodeMap[2*0x6E] = 0x6E;
        unicodeMap[2*0x6E + 1] = 0x6E;
        
        unicodeMap[2*0x6F] = 0x6F;
        unicodeMap[2*0x6F + 1] = 0x6F;
        
        unicodeMap[2*0x70] = 0x70;
        unicodeMap[2*0x70 + 1] = 0x70;
        
        unicodeMap[2*0x71] = 0x71;
        unicodeMap[2*0x71 + 1] = 0x71;
        
        unicodeMap[2*0x72] = 0x72;
        unicodeMap[2*0x72 + 1] = 0x72;
        
        unicodeMap[2*0x73] = 0x73;
        unicodeMap[2*0x73 + 1] = 0x73;
        
        unicodeMap[2*0x74] = 0x74;
        unicodeMap[2*0x74 + 1] = 0x74;
        
        unicodeMap[2*0x75] = 0x75;
        unicodeMap[2*0x75 + 1] = 0x75;
        
        unicodeMap[2*0x76] = 0x76;
        unicodeMap[2*0x76 + 1] = 0x76;
        
        unicodeMap[2*0x77] = 0x77;
        unicodeMap[2*0x77 + 1] = 0x77;
        
        unicodeMap[2*0x78] = 0x78;
        unicodeMap[2*0x78 + 1] = 0x78;
        
        unicodeMap[2*0x79] = 0x79;
        unicodeMap[2*0x79 + 1] = 0x79;
        
        unicodeMap[2*0x7A] = 0x7A;
        unicodeMap[2*0x7A + 1] = 0x7A;
        
        unicodeMap[2*0x7B] = 0x7B;
        unicodeMap[2*0x7B + 1] = 0x7B;
        
        unicodeMap[2*0x7C] = 0x7C;
        unicodeMap[2*0x7C + 1] = 0x7C;
        
        unicodeMap[2*0x7D] = 0x7D;
        unicodeMap[2*0x7D + 1] = 0x7D;
        
        unicodeMap[2*0x7E] = 0x7E;
        unicodeMap[2*0x7E + 1] = 0x7E;
        
        unicodeMap[2*0x7F] = 0x7F;
        // 0x7F is the last ASCII pair, at slot 127, ints 254 and 255. Slot 128 follows with no
        // gap, so 0x80 needs no offset.
        unicodeMap[2*0x7F + 1] = 0x7F;
        
        
        //BOOKMARK Code Page 1252
        // Pairs are packed: the unmapped bytes 0x81, 0x8D, 0x8F, 0x90 and 0x9D
        // take no slot, so later pairs are shifted down by the number skipped.
        
        // Code Points for 0x80
        unicodeMap[2*0x80] = 0x80;
        // No byte has been skipped yet, so 0x80 still sits at slot 0x80 = 128, ints 256 and 257.
        // Here the code point differs from the byte, unlike the ASCII range.
        unicodeMap[2*0x80 + 1] = 0x20AC;

        // Code Points for 0x82
        unicodeMap[2*(0x82 - 1)] = 0x82;
        // This is the first skipped byte: 0x81 gets no pair, so 0x82 takes slot 0x81 = 129, ints
        // 258 and 259. Each pair up to 0x8C subtracts 1, ending with 0x8C at slot 0x8B = 139, ints
        // 278 and 279.
        unicodeMap[2*(0x82 - 1) + 1] = 0x201A;

        // Code Points for 0x83
        unicodeMap[2*(0x83 - 1)] = 0x83;
        unicodeMap[2*(0x83 - 1) + 1] = 0x0192;

        // Code Points for 0x84
        unicodeMap[2*(0x84 - 1)] = 0x84;
        unicodeMap[2*(0x84 - 1) + 1] = 0x201E;

        // Code Points for 0x85
        unicodeMap[2*(0x85 - 1)] = 0x85;
        unicodeMap[2*(0x85 - 1) + 1] = 0x2026;

        // Code Points for 0x86
        unicodeMap[2*(0x86 - 1)] = 0x86;
        unicodeMap[2*(0x86 - 1) + 1] = 0x2020;

        // Code Points for 0x87
        unicodeMap[2*(0x87 - 1)] = 0x87;
        unicodeMap[2*(0x87 - 1) + 1] = 0x2021;

        // Code Points for 0x88
        unicodeMap[2*(0x88 - 1)] = 0x88;
        unicodeMap[2*(0x88 - 1) + 1] = 0x02C6;

        // Code Points for 0x89
        unicodeMap[2*(0x89 - 1)] = 0x89;
        unicodeMap[2*(0x89 - 1) + 1] = 0x2030;

        // Code Points for 0x8A
        unicodeMap[2*(0x8A - 1)] = 0x8A;
        unicodeMap[2*(0x8A - 1) + 1] = 0x0160;

        // Code Points for 0x8B
        unicodeMap[2*(0x8B - 1)] = 0x8B;
        unicodeMap[2*(0x8B - 1) + 1] = 0x2039;

        // Code Points for 0x8C
        unicodeMap[2*(0x8C - 1)] = 0x8C;
        // 0x8C is the last pair with offset 1, at slot 139. Byte 0x8D, the next value, is skipped.
        unicodeMap[2*(0x8C - 1) + 1] = 0x0152;

        // Code Points for 0x8E
        unicodeMap[2*(0x8E - 2)] = 0x8E;
        // Byte 0x8D has no pair, so from here the offset is 2. 0x8E lands at slot 0x8E - 2 = 0x8C
        // = 140, ints 280 and 281, right after 0x8C's slot 139. The subtrahend must equal the
        // count of skipped bytes below this one, or the pair overwrites a neighbour.
        unicodeMap[2*(0x8E - 2) + 1] = 0x017D;

        // Code Points for 0x91
        unicodeMap[2*(0x91 - 4)] = 0x91;
        // After 0x8E come two more unmapped bytes, 0x8F and 0x90, so the offset jumps from 2 to 4.
        // That puts 0x91 at slot 0x91 - 4 = 0x8D = 141, ints 282 and 283, directly after 0x8E's
        // slot 140. The packed layout leaves no empty slot between real pairs.
        unicodeMap[2*(0x91 - 4) + 1] = 0x2018;

        // Code Points for 0x92
        unicodeMap[2*(0x92 - 4)] = 0x92;
        unicodeMap[2*(0x92 - 4) + 1] = 0x2019;

        // Code Points for 0x93
        unicodeMap[2*(0x93 - 4)] = 0x93;
        unicodeMap[2*(0x93 - 4) + 1] = 0x201C;

        // Code Points for 0x94
        unicodeMap[2*(0x94 - 4)] = 0x94;
        unicodeMap[2*(0x94 - 4) + 1] = 0x201D;

        // Code Points for 0x95
        unicodeMap[2*(0x95 - 4)] = 0x95;
        unicodeMap[2*(0x95 - 4) + 1] = 0x2022;

        // Code Points for 0x96
        unicodeMap[2*(0x96 - 4)] = 0x96;
        unicodeMap[2*(0x96 - 4) + 1] = 0x2013;

        // Code Points for 0x97
        unicodeMap[2*(0x97 - 4)] = 0x97;
        unicodeMap[2*(0x97 - 4) + 1] = 0x2014;

        // Code Points for 0x98
        unicodeMap[2*(0x98 - 4)] = 0x98;
        unicodeMap[2*(0x98 - 4) + 1] = 0x02DC;

        // Code Points for 0x99
        unicodeMap[2*(0x99 - 4)] = 0x99;
        unicodeMap[2*(0x99 - 4) + 1] = 0x2122;

        // Code Points for 0x9A
        unicodeMap[2*(0x9A - 4)] = 0x9A;
        unicodeMap[2*(0x9A - 4) + 1] = 0x0161;

        // Code Points for 0x9B
        unicodeMap[2*(0x9B - 4)] = 0x9B;
        unicodeMap[2*(0x9B - 4) + 1] = 0x203A;

        // Code Points for 0x9C
        unicodeMap[2*(0x9C - 4)] = 0x9C;
        // 0x9C is the last pair with offset 4, at slot 0x9C - 4 = 0x98 = 152, ints 304 and 305.
        // The next mapped byte takes slot 153.
        unicodeMap[2*(0x9C - 4) + 1] = 0x0153;

        // Code Points for 0x9E
        unicodeMap[2*(0x9E - 5)] = 0x9E;
        // Byte 0x9D has no pair, which makes five skipped bytes in all. Every remaining pair uses
        // an offset of 5; 0x9E goes to slot 0x9E - 5 = 0x99 = 153, ints 306 and 307.
        unicodeMap[2*(0x9E - 5) + 1] = 0x017E;

        // Code Points for 0x9F
        unicodeMap[2*(0x9F - 5)] = 0x9F;
        // 0x9F is the last byte whose code point differs from its own value. It sits at slot 0x9F
        // - 5 = 0x9A = 154, ints 308 and 309.
        unicodeMap[2*(0x9F - 5) + 1] = 0x0178;

        // Code Points for 0xA0
        unicodeMap[2*(0xA0 - 5)] = 0xA0;
        // From 0xA0 up to 0xFF every byte maps to the same number as its code point. Only 0x80 to
        // 0x9F carry code points that differ from the byte. 0xA0 sits at slot 0xA0 - 5 = 0x9B =
        // 155, ints 310 and 311.
        unicodeMap[2*(0xA0 - 5) + 1] = 0xA0;

        // Code Points for 0xA1
        unicodeMap[2*(0xA1 - 5)] = 0xA1;
        unicodeMap[2*(0xA1 - 5) + 1] = 0xA1;

        // Code Points for 0xA2
        unicodeMap[2*(0xA2 - 5)] = 0xA2;
        unicodeMap[2*(0xA2 - 5) + 1] = 0xA2;

        // Code Points for 0xA3
        unicodeMap[2*(0xA3 - 5)] = 0xA3;
        unicodeMap[2*(0xA3 - 5) + 1] = 0xA3;

        // Code Points for 0xA4
        unicodeMap[2*(0xA4 - 5)] = 0xA4;
        unicodeMap[2*(0xA4 - 5) + 1] = 0xA4;

        // Code Points for 0xA5
        unicodeMap[2*(0xA5 - 5)] = 0xA5;
        unicodeMap[2*(0xA5 - 5) + 1] = 0xA5;

        // Code Points for 0xA6
        unicodeMap[2*(0xA6 - 5)] = 0xA6;
        unicodeMap[2*(0xA6 - 5) + 1] = 0xA6;

        // Code Points for 0xA7
        unicodeMap[2*(0xA7 - 5)] = 0xA7;
        unicodeMap[2*(0xA7 - 5) + 1] = 0xA7;

        // Code Points for 0xA8
        unicodeMap[2*(0xA8 - 5)] = 0xA8;
        unicodeMap[2*(0xA8 - 5) + 1] = 0xA8;

        // Code Points for 0xA9
        unicodeMap[2*(0xA9 - 5)] = 0xA9;
        unicodeMap[2*(0xA9 - 5) + 1] = 0xA9;

        // Code Points for 0xAA
        unicodeMap[2*(0xAA - 5)] = 0xAA;
        unicodeMap[2*(0xAA - 5) + 1] = 0xAA;

        // Code Points for 0xAB
        unicodeMap[2*(0xAB - 5)] = 0xAB;
        unicodeMap[2*(0xAB - 5) + 1] = 0xAB;

        // Code Points for 0xAC
        unicodeMap[2*(0xAC - 5)] = 0xAC;
        unicodeMap[2*(0xAC - 5) + 1] = 0xAC;

        // Code Points for 0xAD
        unicodeMap[2*(0xAD - 5)] = 0xAD;
        unicodeMap[2*(0xAD - 5) + 1] = 0xAD;

        // Code Points for 0xAE
        unicodeMap[2*(0xAE - 5)] = 0xAE;
        unicodeMap[2*(0xAE - 5) + 1] = 0xAE;

        // Code Points for 0xAF
        unicodeMap[2*(0xAF - 5)] = 0xAF;
        unicodeMap[2*(0xAF - 5) + 1] = 0xAF;

        // Code Points for 0xB0
        unicodeMap[2*(0xB0 - 5)] = 0xB0;
        unicodeMap[2*(0xB0 - 5) + 1] = 0xB0;

        // Code Points for 0xB1
        unicodeMap[2*(0xB1 - 5)] = 0xB1;
        unicodeMap[2*(0xB1 - 5) + 1] = 0xB1;

        // Code Points for 0xB2
        unicodeMap[2*(0xB2 - 5)] = 0xB2;
        unicodeMap[2*(0xB2 - 5) + 1] = 0xB2;

        // Code Points for 0xB3
        unicodeMap[2*(0xB3 - 5)] = 0xB3;
        unicodeMap[2*(0xB3 - 5) + 1] = 0xB3;

        // Code Points for 0xB4
        unicodeMap[2*(0xB4 - 5)] = 0xB4;
        unicodeMap[2*(0xB4 - 5) + 1] = 0xB4;

        // Code Points for 0xB5
        unicodeMap[2*(0xB5 - 5)] = 0xB5;
        unicodeMap[2*(0xB5 - 5) + 1] = 0xB5;

        // Code Points for 0xB6
        unicodeMap[2*(0xB6 - 5)] = 0xB6;
        unicodeMap[2*(0xB6 - 5) + 1] = 0xB6;

        // Code Points for 0xB7
        unicodeMap[2*(0xB7 - 5)] = 0xB7;
        unicodeMap[2*(0xB7 - 5) + 1] = 0xB7;

        // Code Points for 0xB8
        unicodeMap[2*(0xB8 - 5)] = 0xB8;
        unicodeMap[2*(0xB8 - 5) + 1] = 0xB8;

        // Code Points for 0xB9
        unicodeMap[2*(0xB9 - 5)] = 0xB9;
        unicodeMap[2*(0xB9 - 5) + 1] = 0xB9;

        // Code Points for 0xBA
        unicodeMap[2*(0xBA - 5)] = 0xBA;
        unicodeMap[2*(0xBA - 5) + 1] = 0xBA;

        // Code Points for 0xBB
        unicodeMap[2*(0xBB - 5)] = 0xBB;
        unicodeMap[2*(0xBB - 5) + 1] = 0xBB;

        // Code Points for 0xBC
        unicodeMap[2*(0xBC - 5)] = 0xBC;
        unicodeMap[2*(0xBC - 5) + 1] = 0xBC;

        // Code Points for 0xBD
        unicodeMap[2*(0xBD - 5)] = 0xBD;
        unicodeMap[2*(0xBD - 5) + 1] = 0xBD;

        // Code Points for 0xBE
        unicodeMap[2*(0xBE - 5)] = 0xBE;
        unicodeMap[2*(0xBE - 5) + 1] = 0xBE;

        // Code Points for 0xBF
        unicodeMap[2*(0xBF - 5)] = 0xBF;
        unicodeMap[2*(0xBF - 5) + 1] = 0xBF;

        // Code Points for 0xC0
        unicodeMap[2*(0xC0 - 5)] = 0xC0;
        unicodeMap[2*(0xC0 - 5) + 1] = 0xC0;

        // Code Points for 0xC1
        unicodeMap[2*(0xC1 - 5)] = 0xC1;
        unicodeMap[2*(0xC1 - 5) + 1] = 0xC1;

        // Code Points for 0xC2
        unicodeMap[2*(0xC2 - 5)] = 0xC2;
        unicodeMap[2*(0xC2 - 5) + 1] = 0xC2;

        // Code Points for 0xC3
        unicodeMap[2*(0xC3 - 5)] = 0xC3;
        unicodeMap[2*(0xC3 - 5) + 1] = 0xC3;

        // Code Points for 0xC4
        unicodeMap[2*(0xC4 - 5)] = 0xC4;
        unicodeMap[2*(0xC4 - 5) + 1] = 0xC4;

        // Code Points for 0xC5
        unicodeMap[2*(0xC5 - 5)] = 0xC5;
        unicodeMap[2*(0xC5 - 5) + 1] = 0xC5;

        // Code Points for 0xC6
        unicodeMap[2*(0xC6 - 5)] = 0xC6;
        unicodeMap[2*(0xC6 - 5) + 1] = 0xC6;

        // Code Points for 0xC7
        unicodeMap[2*(0xC7 - 5)] = 0xC7;
        unicodeMap[2*(0xC7 - 5) + 1] = 0xC7;

        // Code Points for 0xC8
        unicodeMap[2*(0xC8 - 5)] = 0xC8;
        unicodeMap[2*(0xC8 - 5) + 1] = 0xC8;

        // Code Points for 0xC9
        unicodeMap[2*(0xC9 - 5)] = 0xC9;
        unicodeMap[2*(0xC9 - 5) + 1] = 0xC9;

        // Code Points for 0xCA
        unicodeMap[2*(0xCA - 5)] = 0xCA;
        unicodeMap[2*(0xCA - 5) + 1] = 0xCA;

        // Code Points for 0xCB
        unicodeMap[2*(0xCB - 5)] = 0xCB;
        unicodeMap[2*(0xCB - 5) + 1] = 0xCB;

        // Code Points for 0xCC
        unicodeMap[2*(0xCC - 5)] = 0xCC;
        unicodeMap[2*(0xCC - 5) + 1] = 0xCC;

        // Code Points for 0xCD
        unicodeMap[2*(0xCD - 5)] = 0xCD;
        unicodeMap[2*(0xCD - 5) + 1] = 0xCD;

        // Code Points for 0xCE
        unicodeMap[2*(0xCE - 5)] = 0xCE;
        unicodeMap[2*(0xCE - 5) + 1] = 0xCE;

        // Code Points for 0xCF
        unicodeMap[2*(0xCF - 5)] = 0xCF;
        unicodeMap[2*(0xCF - 5) + 1] = 0xCF;

        // Code Points for 0xD0
        unicodeMap[2*(0xD0 - 5)] = 0xD0;
        unicodeMap[2*(0xD0 - 5) + 1] = 0xD0;

        // Code Points for 0xD1
        unicodeMap[2*(0xD1 - 5)] = 0xD1;
        unicodeMap[2*(0xD1 - 5) + 1] = 0xD1;

        // Code Points for 0xD2
        unicodeMap[2*(0xD2 - 5)] = 0xD2;
        unicodeMap[2*(0xD2 - 5) + 1] = 0xD2;

        // Code Points for 0xD3
        unicodeMap[2*(0xD3 - 5)] = 0xD3;
        unicodeMap[2*(0xD3 - 5) + 1] = 0xD3;

        // Code Points for 0xD4
        unicodeMap[2*(0xD4 - 5)] = 0xD4;
        unicodeMap[2*(0xD4 - 5) + 1] = 0xD4;

        // Code Points for 0xD5
        unicodeMap[2*(0xD5 - 5)] = 0xD5;
        unicodeMap[2*(0xD5 - 5) + 1] = 0xD5;

        // Code Points for 0xD6
        unicodeMap[2*(0xD6 - 5)] = 0xD6;
        unicodeMap[2*(0xD6 - 5) + 1] = 0xD6;

        // Code Points for 0xD7
        unicodeMap[2*(0xD7 - 5)] = 0xD7;
        unicodeMap[2*(0xD7 - 5) + 1] = 0xD7;

        // Code Points for 0xD8
        unicodeMap[2*(0xD8 - 5)] = 0xD8;
        unicodeMap[2*(0xD8 - 5) + 1] = 0xD8;

        // Code Points for 0xD9
        unicodeMap[2*(0xD9 - 5)] = 0xD9;
        unicodeMap[2*(0xD9 - 5) + 1] = 0xD9;

        // Code Points for 0xDA
        unicodeMap[2*(0xDA - 5)] = 0xDA;
        unicodeMap[2*(0xDA - 5) + 1] = 0xDA;

        // Code Points for 0xDB
        unicodeMap[2*(0xDB - 5)] = 0xDB;
        unicodeMap[2*(0xDB - 5) + 1] = 0xDB;

        // Code Points for 0xDC
        unicodeMap[2*(0xDC - 5)] = 0xDC;
        unicodeMap[2*(0xDC - 5) + 1] = 0xDC;

        // Code Points for 0xDD
        unicodeMap[2*(0xDD - 5)] = 0xDD;
        unicodeMap[2*(0xDD - 5) + 1] = 0xDD;

        // Code Points for 0xDE
        unicodeMap[2*(0xDE - 5)] = 0xDE;
        unicodeMap[2*(0xDE - 5) + 1] = 0xDE;

        // Code Points for 0xDF
        unicodeMap[2*(0xDF - 5)] = 0xDF;
        unicodeMap[2*(0xDF - 5) + 1] = 0xDF;

        // Code Points for 0xE0
        unicodeMap[2*(0xE0 - 5)] = 0xE0;
        unicodeMap[2*(0xE0 - 5) + 1] = 0xE0;

        // Code Points for 0xE1
        unicodeMap[2*(0xE1 - 5)] = 0xE1;
        unicodeMap[2*(0xE1 - 5) + 1] = 0xE1;

        // Code Points for 0xE2
        unicodeMap[2*(0xE2 - 5)] = 0xE2;
        unicodeMap[2*(0xE2 - 5) + 1] = 0xE2;

        // Code Points for 0xE3
        unicodeMap[2*(0xE3 - 5)] = 0xE3;
        unicodeMap[2*(0xE3 - 5) + 1] = 0xE3;

        // Code Points for 0xE4
        unicodeMap[2*(0xE4 - 5)] = 0xE4;
        unicodeMap[2*(0xE4 - 5) + 1] = 0xE4;

        // Code Points for 0xE5
        unicodeMap[2*(0xE5 - 5)] = 0xE5;
        unicodeMap[2*(0xE5 - 5) + 1] = 0xE5;

        // Code Points for 0xE6
        unicodeMap[2*(0xE6 - 5)] = 0xE6;
        unicodeMap[2*(0xE6 - 5) + 1] = 0xE6;

        // Code Points for 0xE7
        unicodeMap[2*(0xE7 - 5)] = 0xE7;
        unicodeMap[2*(0xE7 - 5) + 1] = 0xE7;

        // Code Points for 0xE8
        unicodeMap[2*(0xE8 - 5)] = 0xE8;
        unicodeMap[2*(0xE8 - 5) + 1] = 0xE8;

        // Code Points for 0xE9
        unicodeMap[2*(0xE9 - 5)] = 0xE9;
        unicodeMap[2*(0xE9 - 5) + 1] = 0xE9;

        // Code Points for 0xEA
        unicodeMap[2*(0xEA - 5)] = 0xEA;
        unicodeMap[2*(0xEA - 5) + 1] = 0xEA;

        // Code Points for 0xEB
        unicodeMap[2*(0xEB - 5)] = 0xEB;
        unicodeMap[2*(0xEB - 5) + 1] = 0xEB;

        // Code Points for 0xEC
        unicodeMap[2*(0xEC - 5)] = 0xEC;
        unicodeMap[2*(0xEC - 5) + 1] = 0xEC;

        // Code Points for 0xED
        unicodeMap[2*(0xED - 5)] = 0xED;
        unicodeMap[2*(0xED - 5) + 1] = 0xED;

        // Code Points for 0xEE
        unicodeMap[2*(0xEE - 5)] = 0xEE;
        unicodeMap[2*(0xEE - 5) + 1] = 0xEE;

        // Code Points for 0xEF
        unicodeMap[2*(0xEF - 5)] = 0xEF;
        unicodeMap[2*(0xEF - 5) + 1] = 0xEF;

        // Code Points for 0xF0
        unicodeMap[2*(0xF0 - 5)] = 0xF0;
        unicodeMap[2*(0xF0 - 5) + 1] = 0xF0;

        // Code Points for 0xF1
        unicodeMap[2*(0xF1 - 5)] = 0xF1;
        unicodeMap[2*(0xF1 - 5) + 1] = 0xF1;

        // Code Points for 0xF2
        unicodeMap[2*(0xF2 - 5)] = 0xF2;
        unicodeMap[2*(0xF2 - 5) + 1] = 0xF2;

        // Code Points for 0xF3
        unicodeMap[2*(0xF3 - 5)] = 0xF3;
        unicodeMap[2*(0xF3 - 5) + 1] = 0xF3;

        // Code Points for 0xF4
        unicodeMap[2*(0xF4 - 5)] = 0xF4;
        unicodeMap[2*(0xF4 - 5) + 1] = 0xF4;

        // Code Points for 0xF5
        unicodeMap[2*(0xF5 - 5)] = 0xF5;
        unicodeMap[2*(0xF5 - 5) + 1] = 0xF5;

        // Code Points for 0xF6
        unicodeMap[2*(0xF6 - 5)] = 0xF6;
        unicodeMap[2*(0xF6 - 5) + 1] = 0xF6;

        // Code Points for 0xF7
        unicodeMap[2*(0xF7 - 5)] = 0xF7;
        unicodeMap[2*(0xF7 - 5) + 1] = 0xF7;

        // Code Points for 0xF8
        unicodeMap[2*(0xF8 - 5)] = 0xF8;
        unicodeMap[2*(0xF8 - 5) + 1] = 0xF8;

        // Code Points for 0xF9
        unicodeMap[2*(0xF9 - 5)] = 0xF9;
        unicodeMap[2*(0xF9 - 5) + 1] = 0xF9;

        // Code Points for 0xFA
        unicodeMap[2*(0xFA - 5)] = 0xFA;
        unicodeMap[2*(0xFA - 5) + 1] = 0xFA;

        // Code Points for 0xFB
        unicodeMap[2*(0xFB - 5)] = 0xFB;
        unicodeMap[2*(0xFB - 5) + 1] = 0xFB;

        // Code Points for 0xFC
        unicodeMap[2*(0xFC - 5)] = 0xFC;
        unicodeMap[2*(0xFC - 5) + 1] = 0xFC;

        // Code Points for 0xFD
        unicodeMap[2*(0xFD - 5)] = 0xFD;
        unicodeMap[2*(0xFD - 5) + 1] = 0xFD;

        // Code Points for 0xFE
        unicodeMap[2*(0xFE - 5)] = 0xFE;
        unicodeMap[2*(0xFE - 5) + 1] = 0xFE;

        // Code Points for 0xFF
        unicodeMap[2*(0xFF - 5)] = 0xFF;
        // 0xFF is the last pair, at slot 0xFF - 5 = 0xFA = 250, ints 500 and 501, which are the
        // final two elements of the 502-int array. Giving a pair to any skipped byte means
        // lowering every later offset and growing the size to 252 pairs. Otherwise the last write
        // goes past the end and class initialization fails with an ArrayIndexOutOfBoundsException.
        unicodeMap[2*(0xFF - 5) + 1] = 0xFF;

        // The field is set only after every pair is written. Java class initialization finishes
        // this block before any other code can read map, so callers never see a partly filled
        // table.
        map = unicodeMap;
    }

    /**
     * The same array instance is returned on every call, with no copy made here. A caller that
     * writes into it changes the table for every Cp1252Page, because the field is static.
     */
    @Override
    protected int[] getTranslationMap() {
        // The array has 251 pairs, not 256 entries, so a byte value cannot be used as a direct
        // index. For bytes from 0x81 upward, byte b sits at slot b minus the number of skipped
        // bytes below it.
        return map;
    }
}
