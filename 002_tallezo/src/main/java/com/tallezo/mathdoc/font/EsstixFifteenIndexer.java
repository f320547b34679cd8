package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXFifteen font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixFifteenIndexer extends FontIndexer {
    public EsstixFifteenIndexer() {
        super("ESSTIXFifteen", "/com/tallezo/mathdoc/font/resources/ESSTIX15.TTF");
    }
}
