/*
 * Classifies text and font names as Japanese, converts between Unicode and Shift-JIS through
 * ShiftJISEncoder, and maps four English font names to alternate names. The static block fills two
 * parallel four-slot arrays, so index i of the English-name array pairs with index i of the
 * alternate-name array. The alternate names are chosen by platform. isJapaneseText is the shared
 * test: the decode method uses it to decide whether to convert at all, and the font checks apply
 * it after optional decoding.
 */
package com.tallezo.util;

import com.tallezo.util.encoder.AbstractStringEncoder;
import com.tallezo.util.encoder.ShiftJISEncoder;

public class StringToolsJapanese {

    /*
     * Some useful Japanese Unicode values
     */
    
    // general japanese unicode range
    public final static int LOW_JAPANESE_UNICODE = 12288;
    public final static int HIGH_JAPANESE_UNICODE = 40879;
    /**
     * 65280 and 65519 are 0xFF00 and 0xFFEF, the bounds of CJK5 in StringTools; likewise 12288 and
     * 40879 above are 0x3000 and 0x9FAF, the ends of the span that isJapaneseText scans.
     */
    public final static int LOW_JAPANESE_UNICODE_HW = 65280;
    public final static int HIGH_JAPANESE_UNICODE_HW = 65519;
    
    // japanese font information
    public final static int NUM_JAPANESE_FONTS = 4;
    /**
     * These two arrays are parallel and indexed 0 to 3, filled in the static block, so a lookup
     * must read the same index in both.
     */
    public final static String[] JAPANESE_FONT_NAMES = new String[NUM_JAPANESE_FONTS];
    public final static String[] JAPANESE_FONT_ALTERNATE_NAMES = new String[NUM_JAPANESE_FONTS];
    
    public final static String MINCHO_FONT_NAME = "MS Mincho";
    public final static String MINCHO_ALTERNATE_NAME;
    
    public final static String PMINCHO_FONT_NAME = "MS PMincho";
    public final static String PMINCHO_ALTERNATE_NAME;

    public final static String GOTHIC_FONT_NAME = "MS Gothic";
    public final static String GOTHIC_ALTERNATE_NAME;

    public final static String PGOTHIC_FONT_NAME = "MS PGothic";
    public final static String PGOTHIC_ALTERNATE_NAME;

    static {
        // On Mac both Mincho variants map to one Hiragino name and both Gothic variants to
        // another, while elsewhere each slot gets its own Unicode-escaped name.
        JAPANESE_FONT_NAMES[0] = MINCHO_FONT_NAME;
        MINCHO_ALTERNATE_NAME = JAPANESE_FONT_ALTERNATE_NAMES[0] = (RuntimePlatform.isMac() ? "Hiragino Mincho Pro" : "\uff2D\uff33 \u660E\u671D");

        JAPANESE_FONT_NAMES[1] = PMINCHO_FONT_NAME;
        PMINCHO_ALTERNATE_NAME = JAPANESE_FONT_ALTERNATE_NAMES[1] = (RuntimePlatform.isMac() ? "Hiragino Mincho Pro" : "\uff2D\uff33 \uff30\u660E\u671D");

        JAPANESE_FONT_NAMES[2] = GOTHIC_FONT_NAME;
        GOTHIC_ALTERNATE_NAME = JAPANESE_FONT_ALTERNATE_NAMES[2] = (RuntimePlatform.isMac() ? "Hiragino Kaku Gothic Pro" : "\uff2D\uff33 \u30B4\u30B7\u30C3\u30AF");

        JAPANESE_FONT_NAMES[3] = PGOTHIC_FONT_NAME;
        PGOTHIC_ALTERNATE_NAME = JAPANESE_FONT_ALTERNATE_NAMES[3] = (RuntimePlatform.isMac() ? "Hiragino Kaku Gothic Pro" : "\uff2D\uff33 \uff30\u30B4\u30B7\u30C3\u30AF");
    }

    public static boolean isJapaneseText(String text) {
        boolean japanese = false;
        // Null or empty text yields false.
        if (text != null) {
            int size = text.length();
            for (int i = 0; i < size; i++) {
                char ch = text.charAt(i);
                boolean inRange = (ch >= StringTools.CJK1[0] && ch <= StringTools.CJK3[1]) || 
                                   (ch >= StringTools.CJK5[0] && ch <= StringTools.CJK5[1]);
                if (inRange && (ch != StringTools.DOUBLE_LEFT_ANGLE_BRACKET) && (ch != StringTools.DOUBLE_RIGHT_ANGLE_BRACKET)) {
                    japanese = true;
                    break;
                }
            }            
        }
        return japanese;
    }

    public static boolean isShiftJISJapaneseText(String text) {
        // Text that already holds Japanese characters passes through the decode unchanged, so both
        // raw and encoded input can be tested.
        text = StringToolsJapanese.shiftJISDecode(text);
        return StringToolsJapanese.isJapaneseText(text);
    }
    
    public static String shiftJISEncode(String source, boolean useXmlEncoding) {
        ShiftJISEncoder encoder = new ShiftJISEncoder();
        String result = encoder.fromUnicode(source);
         
        // For convienience of the caller, we will also (possibly)
        // perform the XML encoding here as well as the Unicode
        // conversion.
        if(useXmlEncoding) {
            result = AbstractStringEncoder.xmlEncode(result);
        }
        
        return result;        
    }

    public static String shiftJISDecode(String source, boolean isOctal) {
         return StringToolsJapanese.shiftJISDecode(source); 
    }
    
    public static String shiftJISDecode(String source) {
        ShiftJISEncoder decoder = new ShiftJISEncoder();
        String result = source;
        // Already-Japanese input is returned as is, so decoding a result a second time does not
        // alter it.
        if (!StringToolsJapanese.isJapaneseText(source)) {
            // if text is not Japanese
            // then assume it is Shift-JIS encoded
            // and convert it to a Java-esque representation
            result = decoder.toUnicode(AbstractStringEncoder.xmlDecode(source));
        } 
        return result;
    }    

    public static boolean isJapaneseFont(String fontName) {
        return StringToolsJapanese.isJapaneseFont(fontName, true);
    }

    public static boolean isJapaneseFont(String fontName, boolean shiftJIS) {
        boolean isJapanese = false;
        // With shiftJIS true the name is decoded first; the one-argument overload always passes
        // true.
        String unicodeFont = shiftJIS ? StringToolsJapanese.shiftJISDecode(fontName) : fontName;
        if (!isJapanese) {
            // This test is extremely simplistic: test for any CJK characters
            // in the actual font name.
            isJapanese = StringToolsJapanese.isJapaneseText(unicodeFont);
        }
        return isJapanese;
    }

    public static boolean isUTF8JapaneseFont(String fontName) {
        // The single-argument UTF8Decode also XML-decodes before converting.
        String unicodeFont = StringTools.UTF8Decode(fontName);
        return StringToolsJapanese.isJapaneseText(unicodeFont);
    }

    public static boolean isEnglishNameJapaneseFont(String fontname) {
        boolean isJapanese = false;
        for (int i = 0; i < NUM_JAPANESE_FONTS; i++) {
            // This is an exact, case-sensitive match, and a null name throws NullPointerException.
            if (fontname.equals(JAPANESE_FONT_NAMES[i])) {
                isJapanese = true;
                break;
            }
        }
        
        return isJapanese;
    }
    
    public static String toJapaneseFontName(String fontname) {
        String japaneseFontname = fontname;
        // Names not in the table come back unchanged; for example, "MS Gothic" yields the slot-2
        // alternate, which differs by platform.
        for (int i = 0; i < NUM_JAPANESE_FONTS; i++) {
            if (fontname.equals(JAPANESE_FONT_NAMES[i])) {
                japaneseFontname = JAPANESE_FONT_ALTERNATE_NAMES[i];
                break;
            }
        }
        
        return japaneseFontname;
    }
}
