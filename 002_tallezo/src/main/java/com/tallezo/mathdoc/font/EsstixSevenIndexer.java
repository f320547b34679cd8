package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXSeven font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixSevenIndexer extends FontIndexer {
    public EsstixSevenIndexer() {
        super("ESSTIXSeven", "/com/tallezo/mathdoc/font/resources/ESSTIX7_.TTF");
    }
}
