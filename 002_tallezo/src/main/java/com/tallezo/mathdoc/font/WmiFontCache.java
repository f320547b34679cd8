package com.tallezo.mathdoc.font;

import java.awt.Font;

/** 
 * Caches fonts derived from a source font so that
 * each size is derived only once.
 */
public class WmiFontCache {
    private Font source;
    private Font[] cache;
    private int style;

    public WmiFontCache(Font font) {
        this(font, Font.PLAIN);
    }

    public WmiFontCache(Font font, int style) {
        this.source = font;
        this.style = style;
        this.cache = createFontCacheArray();
    }

    /**
     * Sizes 8 to 17 go to slots 0 to 9, and even sizes 18 to 36 go to slots 10 to 19 (18 to 10, 36
     * to 19). Sizes below 8, odd sizes from 19, and sizes from 38 upward land outside the array
     * and are derived on every call.
     */
    private int fontSizeToCacheIndex(int size) {
        // the size cannot be less than 1
        if (size < 1) {
            // Sizes below 1 throw, even for a style that is not cached.
            throw new IllegalArgumentException("font size cannot be less than 1");
        }

        // sizes 8 .. 17 are cached in steps of 1,
        // even sizes from 18 upwards in steps of 2;
        // all other sizes are not cached
        
        int index = -1;
        
        // the first 10 values are reserved for font
        // sizes (8 .. 17)
        if (8 <= size && size < 18) {
            index = size - 8;

            // for the rest of the values, we continue to
            // use as many sizes as we can
        } else if (size >= 18 && (size & 0x01) == 0) {
            // increment is by 2 for larger font sizes
            index = (size + 2) / 2;
        }

        
        return index;
    }

    private Font[] createFontCacheArray() {
        return new Font[20];
    }

    
    public Font getFont(int style, int size) {
        Font result = null;
        
        // Slots are keyed by size only, so only the cache's own style is stored; any other style
        // is derived each time.
        if (style == this.style) {
            int index = fontSizeToCacheIndex(size);
            if (index >= 0 && index < this.cache.length) {
                result = this.cache[index];
                if (result == null) {
                    result = this.source.deriveFont(style, size);
                    this.cache[index] = result;
                }
            }
        }
        if (result == null) {
            result = this.source.deriveFont(style, size);
        }
        
        
        return result;
    }

    public Font getFont() {
        return this.source;
    }

    public int getStyle() {
        return this.style;
    }
}
