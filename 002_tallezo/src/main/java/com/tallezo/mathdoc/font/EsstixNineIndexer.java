/*
 * Loads the ESSTIXNine font with the inherited Esstix mapping table, but answers styled lookups
 * only for italic.
 */
package com.tallezo.mathdoc.font;

import java.awt.Font;

public class EsstixNineIndexer extends EsstixTenIndexer {
    public EsstixNineIndexer() {
        super("ESSTIXNine", "/com/tallezo/mathdoc/font/resources/ESSTIX9_.TTF");
    }

    public char get(char ch, int style) {
        // 0 marks no mapping for every other style.
        char mapped = 0;
        if (style == Font.ITALIC) {
            mapped = get(ch);
        }
        return mapped;
    }
}
