package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXEight font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixEightIndexer extends FontIndexer {
    public EsstixEightIndexer() {
        super("ESSTIXEight", "/com/tallezo/mathdoc/font/resources/ESSTIX8_.TTF");
    }
}
