package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXFour font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixFourIndexer extends FontIndexer {
    public EsstixFourIndexer() {
        super("ESSTIXFour", "/com/tallezo/mathdoc/font/resources/ESSTIX4_.TTF");
    }
}
