package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXThree font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixThreeIndexer extends FontIndexer {
    public EsstixThreeIndexer() {
        super("ESSTIXThree", "/com/tallezo/mathdoc/font/resources/ESSTIX3_.TTF");
    }
}
