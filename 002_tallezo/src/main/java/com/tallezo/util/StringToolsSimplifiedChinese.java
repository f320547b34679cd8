package com.tallezo.util;

/**
 * Font names for Simplified Chinese. The two arrays are parallel: entry i of
 * SIMPLIFIED_CHINESE_FONT_NAMES is the English family name of a font and entry i
 * of SIMPLIFIED_CHINESE_FONT_ALTERNATE_NAMES the Chinese name the same font is
 * installed under on a Chinese system.
 */
public class StringToolsSimplifiedChinese {

    public final static String[] SIMPLIFIED_CHINESE_FONT_NAMES = {
        "SimSun",
        "NSimSun",
        "SimHei"
    };

    public final static String[] SIMPLIFIED_CHINESE_FONT_ALTERNATE_NAMES = {
        "\u5B8B\u4F53",
        "\u65B0\u5B8B\u4F53",
        "\u9ED1\u4F53"
    };

    private StringToolsSimplifiedChinese() {
    }
}
