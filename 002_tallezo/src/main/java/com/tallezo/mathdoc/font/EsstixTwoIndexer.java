/*
 * Supplies the ESSTIXTwo font's character table to FontIndexer. The constructor passes the font
 * name and the bundled TTF resource path up to the superclass, which loads the font and registers
 * the mappings. The two overrides hand FontIndexer the shared pair table and a constant true,
 * which asks for the mappings to go into the global override table as well. Nothing here runs
 * after construction, so the superclass decides when the table is read and what happens if the
 * font cannot be loaded.
 */
package com.tallezo.mathdoc.font;

public class EsstixTwoIndexer extends FontIndexer {

    private static char[] MAPPING_DATA = new char[]{
                                                '\u2720', '!',
                                                '\u2713', '#',
                                                '\u25CA', '$',
                                                '\u22C4', '$',
                                                '\u2666', '%',
                                                '\u2665', '&',
                                                '\u2660', '(',
                                                '\u2663', ')',
                                                '\u2605', '+',
                                                '\u25A0', '.',
                                                '\u25E9', '0',
                                                '\u25EA', '1',
                                                '\u25E7', '2',
                                                '\u25E8', '3',
                                                '\u25B3', '6',
                                                '\u25BD', '7',
                                                '\u25B7', '8',
                                                '\u25C1', '9',
                                                '\u25B2', ':',
                                                '\u25BC', ';',
                                                '\u25B6', '<',
                                                '\u25C0', '=',
                                                '\u25C7', '>',
                                                '\u25C6', 'A',
                                                '\u25CB', 'B',
                                                '\u25CF', 'C',
                                                '\u25A7', 'F',
                                                '\u25A8', 'G',
                                                '\u25D0', 'H',
                                                '\u25D1', 'I',
                                                '\u25D3', 'J',
                                                '\u25D2', 'K',
                                                '\u25AD', 'L',
                                                '\u25AF', 'M',
                                                '\u25B1', 'N',
                                                '\u260E', 'T',
                                                '\u266D', 'X',
                                                '\u266F', 'Y',
                                                '\u266E', 'Z',
                                                '\u2640', '\\',
                                                '\u2642', '_',
                                                '\u2200', 'c',
                                                '\u2203', 'd',
                                                '\u2204', 'e',
                                                '\u2201', 'f',
                                                '\u222A', 'g',
                                                '\u2229', 'h',
                                                '\u22D3', 'i',
                                                '\u22D2', 'j',
                                                '\u2294', 'k',
                                                '\u2293', 'l',
                                                '\u228E', 'm',
                                                '\u2228', 'n',
                                                '\u2227', 'o',
                                                '\u2A54', 'p',
                                                '\u2A53', 'q',
                                                '\u2A56', 'r',
                                                '\u2A55', 's',
                                                '\u22CF', 't',
                                                '\u22CE', 'u',
                                                '\u22BB', 'v',
                                                '\u22BC', 'w',
                                                '\u2A63', 'x',
                                                '\u2A5E', 'y',
                                                '\u22EB', '|',
                                                '\u22EA', '\u00A1',
                                                '\u2993', '\u00A2',
                                                '\u2222', '\u00A3',
                                                '\u2994', '\u00A5',
                                                '\u29A0', '\u00DA',
                                                '\u2305', 'w',
                                                '\u2306', 'y'};

    /**
     * The superclass constructor tries to load the font and then registers the mappings; they
     * are left out if the font fails to load.
     */
    EsstixTwoIndexer() {
        // The constructor is package-private, so only code in com.tallezo.mathdoc.font can create
        // this indexer. The font name and the path beginning with '/' are fixed here, so every
        // instance refers to the same bundled font file.
        super("ESSTIXTwo", "/com/tallezo/mathdoc/font/resources/ESSTIX2_.TTF");
    }
    
    /**
     * Returns the shared static array itself rather than a copy. Any change a caller makes to it
     * alters the table that every instance of this indexer hands out.
     */
    protected char[] getInitializerTable(){
        return MAPPING_DATA;
    }
    
    /**
     * The result is a constant, so forcing is fixed for the class and does not depend on the
     * instance or on whether the font loaded.
     */
    protected boolean forceMapping(){
        //The mappings of this font are also registered in the global override table.
        return true;
    }
    

}
