package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXThirteen font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixThirteenIndexer extends FontIndexer {
    public EsstixThirteenIndexer() {
        super("ESSTIXThirteen", "/com/tallezo/mathdoc/font/resources/ESSTIX13.TTF");
    }
}
