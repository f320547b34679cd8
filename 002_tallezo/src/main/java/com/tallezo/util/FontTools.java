package com.tallezo.util;

/**
 * Names of the fonts used for Japanese text.
 */
public class FontTools {

    /**
     * The Japanese font for the user interface.
     */
    public static final String JAPANESE_UI_FONT_NAME = StringToolsJapanese.PGOTHIC_FONT_NAME;

    /**
     * The Japanese font for document content.
     */
    public static final String JAPANESE_CONTENT_FONT_NAME = StringToolsJapanese.MINCHO_FONT_NAME;

    private FontTools() {
    }
}
