/*
 * Loads the ESSTIXTwelve font with the inherited Esstix mapping table, but answers styled lookups
 * only for bold.
 */
package com.tallezo.mathdoc.font;

import java.awt.Font;

public class EsstixTwelveIndexer extends EsstixTenIndexer {

    public EsstixTwelveIndexer() {
        super("ESSTIXTwelve", "/com/tallezo/mathdoc/font/resources/ESSTIX12.TTF");
    }


    public char get(char ch, int style) {
        char mapped = 0;
        // Exact match: BOLD|ITALIC (3) is not BOLD (1), so it yields 0.
        if (style == Font.BOLD) {
            mapped = get(ch);
        }
        return mapped;
    }
}
