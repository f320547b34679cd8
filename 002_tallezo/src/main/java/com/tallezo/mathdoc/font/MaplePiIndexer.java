/*
 * Supplies the MaplePi font's character table to FontIndexer. The public constructor passes the
 * font name and the bundled TTF path to the superclass, and getInitializerTable returns the static
 * pair table. Because forceMapping is not overridden, FontIndexer's default decides whether these
 * mappings also reach the global override table.
 */
package com.tallezo.mathdoc.font;

public class MaplePiIndexer extends FontIndexer {

    private static char[] MAPPING_DATA = new char[]{
        // Greek Lowercase
        '\u03B1', 'a',
        '\u03B2', 'b',
        '\u03B3', 'g',
        '\u03B4', 'd',
        '\u03B5', 'e',
        '\u03B6', 'z',
        '\u03B7', 'h',
        '\u03B8', 'q',
        '\u03B9', 'i',
        '\u03BA', 'k',
        '\u03BB', 'l',
        '\u03BC', 'm',
        '\u03BD', 'n',
        '\u03BE', 'x',
        '\u03BF', 'o',
        '\u03C0', 'p',
        '\u03C1', 'r',
        '\u03C3', 's',
        '\u03C4', 't',
        '\u03C5', 'u',
        '\u03C6', 'f',
        '\u03C7', 'c',
        '\u03C8', 'y',
        '\u03C9', 'w',
        // Greek Uppercase
        '\u0391', 'A',
        '\u0392', 'B',
        '\u0393', 'G',
        '\u0394', 'D',
        '\u0395', 'E',
        '\u0396', 'Z',
        '\u0397', 'H',
        '\u0398', 'Q',
        '\u0399', 'I',
        '\u039A', 'K',
        '\u039B', 'L',
        '\u039C', 'M',
        '\u039D', 'N',
        '\u039E', 'X',
        '\u039F', 'O',
        '\u03A1', 'R',
        '\u03A3', 'S',
        '\u03A4', 'T',
        '\u03A5', 'U',
        '\u03A6', 'F',
        '\u03A8', 'Y',
        '\u03A9', 'W',
        '\u0393', 'G',
        '\u0396', 'Z',
        '\u03A0', 'P',
        '\u03A7', 'C',
        // Bracket pieces and other math symbols
        '\u23A7', '\u00EC',
        '\u23A8', '\u00ED',
        '\u23A9', '\u00EE',
        '\u23AA', '\u00EF',
        '\u23AB', '\u00FC',
        '\u23AC', '\u00FD',
        '\u23AD', '\u00FE',
        '\u239E', '\u00F6',
        '\u239F', '\u00F7',
        '\u23A0', '\u00F8',
        '\u239B', '\u00E6',
        '\u239C', '\u00E7',
        '\u239D', '\u00E8',
        '\u23A4', '\u00F9',
        '\u23A5', '\u00FA',
        '\u23A6', '\u00FB',
        '\u23A1', '\u00E9',
        '\u23A2', '\u00EA',
        '\u23A3', '\u00EB',
        '\u2320', '\u00F3',
        '\u23AE', '\u00F4',
        '\u2321', '\u00F5',
        '\u2308', '\u00CE',
        '\u2229', '\u00C7',
        '\u222A', '\u00C8',
        '\u2286', '\u00CD',
        '\u2211', 'S',
        '\u220F', 'P',
        '\u0305', '\u00BE',
        '\u2207', '\u00D1',
        '\u221E', '\u00A5',
        '\u2135', '\u00C0',
        '\u2111', '\u00C1',
        '\u211C', '\u00C2'};

    /**
     * Public, unlike the ESSTIXTwo indexer's constructor, so code outside this package can create
     * one. The resource path here has no leading '/'.
     */
    public MaplePiIndexer() {
        super("MaplePi", "com/tallezo/mathdoc/font/resources/MaplePi.ttf");
    }

    /**
     * Hands back the shared static array rather than a copy, so every instance returns the same
     * array object.
     */
    protected char[] getInitializerTable() {
        return MAPPING_DATA;
    }
}
