package com.tallezo.mathdoc.font;

/**
 * Indexer for the ESSTIXFive font. The font file, and with it the table of characters it
 * draws, is not shipped; without the font the indexer maps nothing.
 */
public class EsstixFiveIndexer extends FontIndexer {
    public EsstixFiveIndexer() {
        super("ESSTIXFive", "/com/tallezo/mathdoc/font/resources/ESSTIX5_.TTF");
    }
}
