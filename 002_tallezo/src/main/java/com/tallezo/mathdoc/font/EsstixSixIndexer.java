package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXSix font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixSixIndexer extends FontIndexer {
    public EsstixSixIndexer() {
        super("ESSTIXSix", "/com/tallezo/mathdoc/font/resources/ESSTIX6_.TTF");
    }
}
