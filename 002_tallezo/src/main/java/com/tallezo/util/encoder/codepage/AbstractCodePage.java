package com.tallezo.util.encoder.codepage;

import com.tallezo.util.encoder.AbstractStringEncoder;

/**
 * Base of the table-driven code pages. A page supplies its table as
 * (code page value, Unicode code point) pairs through getTranslationMap(),
 * and encode() writes each pair into an encoder's Mapping.
 */
public abstract class AbstractCodePage {

    /**
     * Returns the translation table of this page: pairs of
     * (code page value, Unicode code point), pair k at ints 2k and 2k+1.
     *
     * @return the translation table.
     */
    protected abstract int[] getTranslationMap();

    /**
     * Adds every pair of this page's table to the given mapping.
     *
     * @param mapping the mapping of the encoder that uses this page.
     */
    public void encode(AbstractStringEncoder.Mapping mapping) {
        int[] map = this.getTranslationMap();
        for (int i = 0; i + 1 < map.length; i += 2) {
            mapping.addMapping(map[i], map[i + 1]);
        }
    }
}
