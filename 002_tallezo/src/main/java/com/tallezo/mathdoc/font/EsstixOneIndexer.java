package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXOne font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixOneIndexer extends FontIndexer {
    public EsstixOneIndexer() {
        super("ESSTIXOne", "/com/tallezo/mathdoc/font/resources/ESSTIX1_.TTF");
    }
}
