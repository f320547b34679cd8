package com.tallezo.mathdoc.font;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.util.ResourceLoader;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;

/**
 * Maps characters to replacement characters through a two-level table: the high byte picks a
 * 256-entry sub-table and the low byte picks the slot. A value of 0 means unmapped, so a character
 * cannot usefully be mapped to 0.
 */
public class FontIndexer {

    /**
     * The size of the top-level table and of each sub-table
     * (one entry per byte value of a character).
     */
    private static final int TABLE_SIZE = 256;

    private char[][] data;
    private String fontName;
    private String fontPath;
    private Font referenceFont;

    /**
     * Shared table that collects every pair put by indexers whose forceMapping() is true. While
     * this instance is being built the field is still null and its initializer table is empty, so
     * it copies nothing into itself.
     */
    private static FontIndexer overrideIndexer = new FontIndexer(null, null);

    protected FontIndexer(String fontName, String fontPath) {
        // initialize the table
        data = new char[TABLE_SIZE][];
        this.fontName = fontName;
        this.fontPath = fontPath;
        // This runs from the constructor, so an overriding initialize() or getInitializerTable()
        // sees subclass instance fields that are not set yet.
        initialize();
    }

    /**
     * Initialize the indexing table using the data returned by getInitializerTable()
     * and load the reference font, if one exists.
     * THis method should be overriden if more complicated processing is necessary.
     */
    protected void initialize() {
        if (this.fontPath != null) {
            try {
                // On failure the error is logged and referenceFont stays null, so getFont returns
                // null.
                this.referenceFont = ResourceLoader.getResourceAsFont(this.fontPath);
            } catch (FontFormatException ffe) {
                WmiErrorLog.log(ffe);
            } catch (IOException ie) {
                WmiErrorLog.log(ie);
            }
        }
        // initialize the mapping data; the table maps into the reference font, so an indexer
        // whose font could not be loaded maps nothing and its characters keep the caller's font
        char[] data = (this.fontPath == null || this.referenceFont != null) ? this.getInitializerTable() : null;
        if (data != null) {
            int size = data.length;
            for (int i = 0; i < size; i += 2) {
                // An odd-length table throws ArrayIndexOutOfBoundsException on its last entry.
                this.put(data[i], data[i+1]);
            }
        }
    }

    /**
     * Return the table from which to initialize this indexer.
     * THe table must have an even number of entries representing
     * original => new character pairs.
     */
    protected char[] getInitializerTable() {
        return null;
    }

    /**
     * Add an indexing entry.
     *
     * @param ch The character to map.
     * @param value The value to which to map the character.
     */
    public void put(char ch, char value) {
        // get our indices for the various discriminator levels
        // everything is 2-byte aligned, at this point
        int index1 = ch >> 8;
        // Example: 0x03B1 goes to sub-table 0x03, slot 0xB1.
        int index2 = ch & 255;

        // if the sub-table hasn't been created, create it
        char[] subset = this.data[index1];
        // Sub-tables are created only for high bytes that are actually used.
        if (subset == null) {
            subset = new char[TABLE_SIZE];
            this.data[index1] = subset;
        }

        // A repeated key overwrites the earlier value.
        subset[index2] = value;
        // The identity check stops the shared indexer from forwarding to itself. For the same
        // character, the indexer constructed last decides the shared value.
        if (this.forceMapping() && overrideIndexer != null && overrideIndexer != this) {
            overrideIndexer.put(ch, value);
        }
    }

    /**
     * Retrieve the mapped value for a character.
     *
     * @param ch The character to retrieve.
     *
     * @returns The mapped character.
     */
    public char get(char ch) {
        char value = 0;

        // get our indices for the various discriminator levels
        // everything is 2-byte aligned, at this point
        int index1 = ch >> 8;
        int index2 = ch & 255;


        // only look up the value if the sub-table exists
        char[] subset = this.data[index1];
        // A character whose high byte has no sub-table is unmapped and gives 0.
        if (subset != null) {
            value = subset[index2];
        }
        return value;
    }

    /**
     * Retrieve the mapped value for a character.
     *
     * @param ch The character to retrieve.
     *
     * @returns The mapped character.
     */
    public char get(char ch, int style) {
        return this.get(ch);
    }

    public String getName() {
        return this.fontName;
    }

    public String getFontPath() {
        return this.fontPath;
    }

    /**
     * return a font based on the attributes
     *
     * @param style font style
     * @param size font size
     *
     * @return  the font, or null if a referenceFont was not
     * set for this indexer
     */
    public Font getFont(int style, int size)
    {
        return (referenceFont != null) ? referenceFont.deriveFont(style, size) : null;
    }

    /**
     * to be overridden by subclasses
     *
     * @return whether the characters mapped by this indexer should always
     * force the use of this font in a font run
     */
    protected boolean forceMapping()
    {
        return false;
    }
    
    /**
     * Check if a string contains any character that should force the map
     * @param text the string to check
     * @return index of character that should force the map; -1 if nothing
     */
    public static int getForceMappingIndex(String text) {
        // Null text throws NullPointerException and empty text gives -1. Only characters put by
        // forcing indexers constructed so far are found.
        int pos = -1;
        
        if (overrideIndexer != null) {
            int length = text.length();
            char ch;
            for (int i=0; i<length; i++) {
                ch = text.charAt(i);
                if (overrideIndexer.get(ch) != 0) {
                    pos = i;
                    break;
                }
            }
        }
        
        return pos;
    }
}
