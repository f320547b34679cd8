package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXFourteen font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixFourteenIndexer extends FontIndexer {
    public EsstixFourteenIndexer() {
        super("ESSTIXFourteen", "/com/tallezo/mathdoc/font/resources/ESSTIX14.TTF");
    }
}
