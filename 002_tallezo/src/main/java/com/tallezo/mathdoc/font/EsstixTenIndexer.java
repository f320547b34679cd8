package com.tallezo.mathdoc.font;

import java.awt.Font;

/**
 * The Esstix indexers share this table. Each one answers get(ch, style) for a single style only:
 * plain here, italic for Nine, bold italic for Eleven and bold for Twelve.
 */
public class EsstixTenIndexer extends FontIndexer {

    /**
     * table format: (original, new)
     * Order: uppercase greek, lowercase greek, variant symbols
     */
   private static char[] MAPPING_DATA = {
        0x0393, 0x0047, 0x0394, 0x0044, 0x0398, 0x0051, 0x03F4, 0x0057, 0x039B, 0x004C, 0x039E, 0x0058,
        0x03A0, 0x0050, 0x03A3, 0x0053, 0x03A6, 0x0046, 0x03A8, 0x004A, 0x03A9, 0x0055, 0x03D2, 0x0059, 0x2126, 0x0055, 0x2127, 0x005B,

        0x03B1, 0x0061, 0x03B2, 0x0062, 0x03B3, 0x0067, 0x03B4, 0x0064, 0x03B5, 0x0033, 0x03B6, 0x007A, 0x03B7, 0x0068, 0x03B8, 0x0071,
        0x03B9, 0x0069, 0x03BA, 0x006B, 0x03BB, 0x006C, 0x03BC, 0x006D, 0x03BD, 0x006E, 0x03BE, 0x0078, 0x03BF, 0x006F, 0x03C0, 0x0070,
        0x03C1, 0x0072, 0x03C3, 0x0073, 0x03C4, 0x0074, 0x03C5, 0x0079, 0x03C6, 0x0066, 0x03C7, 0x0063, 0x03C8, 0x006A, 0x03C9, 0x0075,

        0x03DD, 0x0035, 0x03D5, 0x0034, 0x03F5, 0x0065, 0x03D6, 0x0036, 0x03F0, 0x0038, 0x03F1, 0x0039,
        0x03C2, 0x0032, 0x03D1, 0x0077, 0x2129, 0x0031, 0x2202, 0x0076, 0x2207, 0x0056
        };

    /**
     * creates an instance of the Esstix math fonts indexer
     */
    public EsstixTenIndexer()
    {
        super("ESSTIXTen", "/com/tallezo/mathdoc/font/resources/ESSTIX10.TTF");
    }


    protected EsstixTenIndexer(String fontName, String fontPath) {
        super(fontName, fontPath);

    }


    /**
     * Any style other than plain gives 0, the unmapped value.
     */
    public char get(char ch, int style) {
        char mapped = 0;
        if (style == Font.PLAIN) {
            mapped = get(ch);
        }
        return mapped;
    }

    /**
     * for Esstix fonts, the font is always derived using the plain style
     *
     * @param style - ignored in this case
     * @param size  - the font size
     *
     * @return the font used by this indexer
     */
    public Font getFont(int style, int size)
    {
        // Styled variants are selected by picking the indexer whose get(ch, style) answers, not by
        // deriving a style from the font.
        return super.getFont(Font.PLAIN, size);
    }

    /**
     * This is static, so it is already set when the superclass constructor calls this method from
     * initialize().
     */
    protected char[] getInitializerTable() {
        return MAPPING_DATA;
    }

    /**
     * Returning true copies every pair of this table into the shared override indexer used by
     * getForceMappingIndex.
     */
    protected boolean forceMapping() {
        return true;
    }
}
