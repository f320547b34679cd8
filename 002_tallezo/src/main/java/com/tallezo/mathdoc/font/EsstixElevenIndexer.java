/*
 * Loads the ESSTIXEleven font with the inherited Esstix mapping table, but answers styled lookups
 * only for bold italic.
 */
package com.tallezo.mathdoc.font;

import java.awt.Font;

public class EsstixElevenIndexer extends EsstixTenIndexer {

    public EsstixElevenIndexer() {
        super("ESSTIXEleven", "/com/tallezo/mathdoc/font/resources/ESSTIX11.TTF");
    }
    
    public char get(char ch, int style) {
        // 0 marks no mapping for every other style.
        char mapped = 0;
        if (style == (Font.BOLD | Font.ITALIC)) {
            mapped = get(ch);
        }
        return mapped;
    }

}
