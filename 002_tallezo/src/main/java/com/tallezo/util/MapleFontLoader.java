/*
 * Resolves font display names to bundled TrueType resource paths and loads them through
 * ResourceLoader. A static name-to-path map is filled by the class's static initializer before any
 * method runs. The getResourceAsFont overloads look a name up in that map and pass the path on.
 * addFontMapping adds or replaces entries at run time. installFonts walks a separate list of bare
 * file names and loads each one from the same font package.
 */
package com.tallezo.util;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.IOException;
import java.util.HashMap;

public class MapleFontLoader extends MapleFontLoaderUtil {

    /**
     * Every built-in path is this prefix plus a file name, so the map values and installFonts stay
     * consistent only while both use this constant.
     */
    public static final String fontPackage = "/com/tallezo/client/resources/fonts/";

    //  allows certain fonts to be mapped to a specific font file
    private final static HashMap mappings = new HashMap();
    static {
	// Map Courant font names to their font file names.
	mappings.put("Courant Bold Italic", fontPackage + "COBO____.ttf");
	// Each face is registered under several spellings, spaced and unspaced, because lookup is an
	// exact, case-sensitive key match; for example "Courant Bold Italic" and "CourantBoldItalic"
	// both give fontPackage + "COBO____.ttf".
	mappings.put("CourantBoldItalic", fontPackage + "COBO____.ttf");
	mappings.put("Courant Bold", fontPackage + "COB_____.ttf");
	mappings.put("CourantBold", fontPackage + "COB_____.ttf");
	mappings.put("Courant", fontPackage + "CON_____.ttf");
	mappings.put("Courant Regular", fontPackage + "CON_____.ttf");
	mappings.put("CourantRegular", fontPackage + "CON_____.ttf");
	mappings.put("Courant Italic", fontPackage + "COO_____.ttf");
	mappings.put("CourantItalic", fontPackage + "COO_____.ttf");
	// Map Helonia font names to their font file names.
	mappings.put("Helonia Bold Italic", fontPackage + "HEBO____.ttf");
	mappings.put("HeloniaBoldItalic", fontPackage + "HEBO____.ttf");
	mappings.put("Helonia Bold", fontPackage + "HEB_____.ttf");
	mappings.put("HeloniaBold", fontPackage + "HEB_____.ttf");
	mappings.put("Helonia", fontPackage + "HEN_____.ttf");
	mappings.put("Helonia Regular", fontPackage + "HEN_____.ttf");
	mappings.put("HeloniaRegular", fontPackage + "HEN_____.ttf");
	mappings.put("Helonia Italic", fontPackage + "HEO_____.ttf");
	mappings.put("HeloniaItalic", fontPackage + "HEO_____.ttf");
	// Map Maple Pi font names to their font file name.
	mappings.put("MaplePi", fontPackage + "MP______.ttf");
	mappings.put("MaplePiRegular", fontPackage + "MP______.ttf");
	mappings.put("Maple Pi", fontPackage + "MP______.ttf");
	mappings.put("Maple Pi Regular", fontPackage + "MP______.ttf");
	// Map Symbol Pi font names to their font file name.
	mappings.put("SymbolPi", fontPackage + "SYP_____.ttf");
	mappings.put("SymbolPiRegular", fontPackage + "SYP_____.ttf");
	mappings.put("Symbol Pi Regular", fontPackage + "SYP_____.ttf");
	mappings.put("SymbolPi Regular", fontPackage + "SYP_____.ttf");
	// Map Thames font names to their font file names.
	mappings.put("Thames Bold Italic", fontPackage +  "THBI____.ttf");
	mappings.put("ThamesBoldItalic", fontPackage +  "THBI____.ttf");
	mappings.put("Thames Bold", fontPackage +  "THB_____.ttf");
	mappings.put("ThamesBold", fontPackage +  "THB_____.ttf");
	mappings.put("ThamesItalic", fontPackage +  "THI_____.ttf");
	mappings.put("Thames Italic", fontPackage +  "THI_____.ttf");
	mappings.put("Thames Regular", fontPackage +  "THR_____.ttf");
	mappings.put("ThamesRegular", fontPackage +  "THR_____.ttf");
	// A bare family name maps to the regular face, so "Thames" and "Thames Regular" give the same
	// file.
	mappings.put("Thames", fontPackage +  "THR_____.ttf");
    };

    //
    // maps Maple Font names like "Courant Bold" to their corresponding
    // font file resource names
    public static void addFontMapping(String fontName, String resourceName) {
        // put overwrites any existing entry, so a built-in name such as "Courant Bold" can be
        // pointed at a different resource for later lookups.
        mappings.put(fontName, resourceName);
    }
	
    public static Font getResourceAsFont(String name) throws IllegalArgumentException, FontFormatException, IOException {
        // The name is checked before delegating, so an unknown name fails here with
        // IllegalArgumentException. A null name also throws, because no null key is ever stored.
        if (!mappings.containsKey(name)){
	    throw new IllegalArgumentException("No Mapping from " + name + " to a font resource.");
         }
	return ResourceLoader.getResourceAsFont((String)mappings.get(name));
    }
    public static Font getResourceAsFont(String name, float pointSize) throws IllegalArgumentException, FontFormatException, IOException {
        if (!mappings.containsKey(name)){
	    throw new IllegalArgumentException("No Mapping from " + name + " to a font resource.");
         }
	// The point size is passed through unchanged together with the mapped path.
	return ResourceLoader.getResourceAsFont((String)mappings.get(name), pointSize);
    }
    public static Font getResourceAsFont(String name, int style, float pointSize) throws IllegalArgumentException, FontFormatException, IOException {
        if (!mappings.containsKey(name)){
	    throw new IllegalArgumentException("No Mapping from " + name + " to a font resource.");
         }
        // Style and size are both passed through unchanged; only the name goes through the
        // mapping.
        return ResourceLoader.getResourceAsFont((String)mappings.get(name), style, pointSize);
    }

    /**
     * Holds bare file names, not map keys; its 14 entries are the distinct files that the mappings
     * point to, each listed once.
     */
    private final static String[] fontFiles = {
                    "COBO____.ttf",
			"COB_____.ttf",
			"CON_____.ttf",
			"COO_____.ttf",
			"HEBO____.ttf",
			"HEB_____.ttf",
			"HEN_____.ttf",
			"HEO_____.ttf",
			"MP______.ttf",
			"SYP_____.ttf",
			"THBI____.ttf",
			"THB_____.ttf",
			"THI_____.ttf",
			"THR_____.ttf"
		};

	// Loads each bundled font file resource; failures are printed to stderr.
    public static void installFonts() {
	// One try surrounds the whole loop, so the first failure ends it. If the third file throws,
	// for example, the remaining eleven are not loaded.
	try
	{
	    for (int i = 0; i < MapleFontLoader.fontFiles.length; i++) {
		// The returned Font is not kept here.
		ResourceLoader.getResourceAsFont(fontPackage + MapleFontLoader.fontFiles[i]);
	    }
	}
	catch (Exception e1) {
	    e1.printStackTrace(System.err);
	}
    }

}
