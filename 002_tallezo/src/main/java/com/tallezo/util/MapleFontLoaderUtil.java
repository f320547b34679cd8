/*
 * Translates font family names between native names (Helvetica, Times, Courier, Symbol and the
 * Lucida families) and the Java logical names SansSerif, Serif and Monospaced, plus SymbolPi.
 * mapFontFamilyName goes forward: it matches whole names, ignoring case, and picks a direction
 * from RuntimePlatform.isIrix(). reverseMapFontName goes back by prefix matching and keeps no
 * style suffix for the logical names. Both methods are static and share only the constant table,
 * so they can be called in any order.
 */
package com.tallezo.util;

public class MapleFontLoaderUtil 
{
    public static final String HELVETICA = "Helvetica";
    /**
     * Each styled name is its family plus " Bold", " Italic" or " Bold Italic", so "Helvetica
     * Bold" is one string. mapFontFamilyName compares against these exact strings, so a form such
     * as "Helvetica-Bold" matches nothing and is returned unchanged.
     */
    public static final String HELVETICA_BOLD = HELVETICA + " Bold";
    public static final String HELVETICA_ITALIC = HELVETICA + " Italic";
    public static final String HELVETICA_BOLD_ITALIC = HELVETICA + " Bold Italic";
    
    public static final String TIMES = "Times";
    public static final String TIMES_BOLD = TIMES + " Bold";
    public static final String TIMES_ITALIC = TIMES + " Italic";
    public static final String TIMES_BOLD_ITALIC = TIMES + " Bold Italic";
    
    public static final String COURIER = "Courier";
    public static final String COURIER_BOLD = COURIER + " Bold";
    public static final String COURIER_ITALIC = COURIER + " Italic";
    public static final String COURIER_BOLD_ITALIC = COURIER + " Bold Italic";
    
    public static final String SYMBOL = "Symbol";
    
    // IRIX
    public static final String LUCIDA = "Lucida";
    /**
     * The Lucida families appear only in the Irix branch of mapFontFamilyName, where they fold
     * onto the native families; on other platforms they pass through unchanged.
     */
    public static final String LUCIDA_BOLD = LUCIDA + " Bold";
    public static final String LUCIDA_ITALIC = LUCIDA + " Italic";
    public static final String LUCIDA_BOLD_ITALIC = LUCIDA + " Bold Italic";
    
    public static final String LUCIDA_SANS = "Lucida Sans";
    public static final String LUCIDA_SANS_BOLD = LUCIDA_SANS + " Bold";
    public static final String LUCIDA_SANS_ITALIC = LUCIDA_SANS + " Italic";
    public static final String LUCIDA_SANS_BOLD_ITALIC = LUCIDA_SANS + " Bold Italic";
    
    public static final String LUCIDA_TYPEWRITER = "Lucida Typewriter";
    public static final String LUCIDA_TYPEWRITER_BOLD = LUCIDA_TYPEWRITER + " Bold";
    public static final String LUCIDA_TYPEWRITER_ITALIC = LUCIDA_TYPEWRITER + " Italic";
    public static final String LUCIDA_TYPEWRITER_BOLD_ITALIC = LUCIDA_TYPEWRITER + " Bold Italic";
    
    public static final String LUCIDA_BRIGHT = "Lucida Bright";
    public static final String LUCIDA_BRIGHT_BOLD = LUCIDA_BRIGHT + " Bold";
    public static final String LUCIDA_BRIGHT_ITALIC = LUCIDA_BRIGHT + " Italic";
    public static final String LUCIDA_BRIGHT_BOLD_ITALIC = LUCIDA_BRIGHT + " Bold Italic";
    
    // Cloned Java Font Names
    public static final String HELVETICA_CLONE = "SansSerif";
    /**
     * These logical names are the targets of the non-Irix branch of mapFontFamilyName and the
     * sources of its Irix branch.
     */
    public static final String HELVETICA_CLONE_BOLD = HELVETICA_CLONE + " Bold";
    public static final String HELVETICA_CLONE_ITALIC = HELVETICA_CLONE + " Italic";
    public static final String HELVETICA_CLONE_BOLD_ITALIC = HELVETICA_CLONE + " Bold Italic";
    
    public static final String TIMES_CLONE = "Serif";
    public static final String TIMES_CLONE_BOLD = TIMES_CLONE + " Bold";
    public static final String TIMES_CLONE_ITALIC = TIMES_CLONE + " Italic";
    public static final String TIMES_CLONE_BOLD_ITALIC = TIMES_CLONE + " Bold Italic";
    
    public static final String COURIER_CLONE = "Monospaced";
    public static final String COURIER_CLONE_BOLD = COURIER_CLONE + " Bold";
    public static final String COURIER_CLONE_ITALIC = COURIER_CLONE + " Italic";
    public static final String COURIER_CLONE_BOLD_ITALIC = COURIER_CLONE + " Bold Italic";
    
    /**
     * Symbol has no styled variants, so only the exact name "Symbol" maps here, and only off Irix.
     */
    public static final String SYMBOL_CLONE = "SymbolPi";
    
    // Maps a font family name back to its platform-independent name.
    // Names already starting with Courier, Helvetica, Times or Symbol are
    // returned unchanged; cloned Java names are mapped to their base family.
    // Unknown or null names yield "Times".
    public static String reverseMapFontName(String family) {
        
        // Default for a null name, or for a name matching neither the native nor the clone
        // prefixes, such as "Arial".
        String newName = "Times";
        
        if (family != null) {	
            // Lowercasing once lets every prefix test below ignore case, as in "SANSSERIF"
            // matching the SansSerif clone.
            String lFamily = family.toLowerCase();
        
            // Native names are returned whole, including any style suffix and any extra text, so
            // "Times Bold" stays "Times Bold". This test runs before the clone tests, so any name
            // starting with a native family, other than the Symbol clone, never reaches them.
            if (lFamily.startsWith(COURIER.toLowerCase()) || lFamily.startsWith(HELVETICA.toLowerCase()) || lFamily.startsWith(TIMES.toLowerCase()) || (lFamily.startsWith(SYMBOL.toLowerCase()) && !lFamily.startsWith(SYMBOL_CLONE.toLowerCase())))
                {
                    // The caller's own casing and suffix survive, so "TIMES bold" comes back
                    // exactly as "TIMES bold".
                    newName = family;
                }
            else {
                // The tests start with the plain "monospaced", "sansserif" and "serif" prefixes.
                // "sansserif" does not begin with "serif", so a SansSerif name never falls into
                // the Serif branch.
                if (lFamily.startsWith(COURIER_CLONE.toLowerCase()))
                    {
                        // The style suffix is dropped, so "Monospaced Bold Italic" yields plain
                        // "Courier".
                        newName = COURIER;
                    }
                else if (lFamily.startsWith(HELVETICA_CLONE.toLowerCase()))
                    {
                        newName = HELVETICA;
                    }
                else if (lFamily.startsWith(TIMES_CLONE.toLowerCase()))
                    {
                        // A round trip loses style: mapFontFamilyName("Times Bold") gives "Serif
                        // Bold" off Irix, and this branch turns that back into "Times".
                        newName = TIMES;
                    }
                else if (lFamily.startsWith(SYMBOL_CLONE.toLowerCase()))
                    {
                        // "SymbolPi" lowercases to "symbolpi". The native test excluded it because
                        // it also begins with "symbolpi", so it reaches this branch and becomes
                        // "Symbol".
                        newName = SYMBOL;
                    }
            }
        }

        // Never null: every path assigns either the family passed in (non-null there) or one of
        // the constant names.
        return newName;
    }

 
    /*
     * Map a font family name to the font family name used on this platform.
     * On Irix the cloned Java and Lucida names are mapped to the native
     * Times, Helvetica and Courier families. On all other platforms the
     * native names are mapped to the cloned Java font names.
     * 
     * For example if Helvetica is passed to this method, on Irix it is
     * returned as Helvetica, however on other platforms it is returned 
     * as SansSerif (This is the cloned Java fontname).
     */
    public static String mapFontFamilyName( String fontFamily )
    {
        // Each Irix branch folds three name sets onto one native family. Serif, Lucida and Lucida
        // Bright become Times, SansSerif and Lucida Sans become Helvetica, and Monospaced and
        // Lucida Typewriter become Courier, with the style kept. For example, "lucida sans bold"
        // returns "Helvetica Bold".
        if( RuntimePlatform.isIrix() ) {
            // fontFamily must be non-null: equalsIgnoreCase is invoked on it, so null throws
            // NullPointerException, unlike reverseMapFontName, which returns "Times".
            if ( fontFamily.equalsIgnoreCase( TIMES_CLONE ) || fontFamily.equalsIgnoreCase(LUCIDA) || fontFamily.equalsIgnoreCase(LUCIDA_BRIGHT) ) {
                return TIMES;
            } else if ( fontFamily.equalsIgnoreCase( TIMES_CLONE_BOLD ) || fontFamily.equalsIgnoreCase(LUCIDA_BOLD) || fontFamily.equalsIgnoreCase(LUCIDA_BRIGHT_BOLD) ) {
                return TIMES_BOLD;
            } else if ( fontFamily.equalsIgnoreCase(  TIMES_CLONE_ITALIC ) || fontFamily.equalsIgnoreCase(LUCIDA_ITALIC) || fontFamily.equalsIgnoreCase(LUCIDA_BRIGHT_ITALIC) ) {
                return TIMES_ITALIC;
            } else if ( fontFamily.equalsIgnoreCase(  TIMES_CLONE_BOLD_ITALIC ) || fontFamily.equalsIgnoreCase(LUCIDA_BOLD_ITALIC) || fontFamily.equalsIgnoreCase(LUCIDA_BRIGHT_BOLD_ITALIC) ) {
                return TIMES_BOLD_ITALIC;
            } else if ( fontFamily.equalsIgnoreCase(  HELVETICA_CLONE ) || fontFamily.equalsIgnoreCase(LUCIDA_SANS) ) {
                return HELVETICA;
            } else if ( fontFamily.equalsIgnoreCase( HELVETICA_CLONE_BOLD ) || fontFamily.equalsIgnoreCase(LUCIDA_SANS_BOLD) ) {
                return HELVETICA_BOLD;
            } else if ( fontFamily.equalsIgnoreCase( HELVETICA_CLONE_ITALIC ) || fontFamily.equalsIgnoreCase(LUCIDA_SANS_ITALIC) ) {
                return HELVETICA_ITALIC;
            } else if ( fontFamily.equalsIgnoreCase( HELVETICA_CLONE_BOLD_ITALIC ) || fontFamily.equalsIgnoreCase(LUCIDA_SANS_BOLD_ITALIC) ) {
                return HELVETICA_BOLD_ITALIC;
            }else if ( fontFamily.equalsIgnoreCase( COURIER_CLONE ) || fontFamily.equalsIgnoreCase(LUCIDA_TYPEWRITER) ) {
                return COURIER;
            } else if ( fontFamily.equalsIgnoreCase( COURIER_CLONE_BOLD ) || fontFamily.equalsIgnoreCase(LUCIDA_TYPEWRITER_BOLD) ) {
                return COURIER_BOLD;
            } else if ( fontFamily.equalsIgnoreCase( COURIER_CLONE_ITALIC ) || fontFamily.equalsIgnoreCase(LUCIDA_TYPEWRITER_ITALIC) ) {
                return COURIER_ITALIC;
            } else if ( fontFamily.equalsIgnoreCase( COURIER_CLONE_BOLD_ITALIC ) || fontFamily.equalsIgnoreCase(LUCIDA_TYPEWRITER_BOLD_ITALIC) ) {
                return COURIER_BOLD_ITALIC;
            }         
        } else {
        
            // Off Irix only the thirteen native names are mapped, each to the logical name with
            // the same style. For example, "times italic" returns "Serif Italic".
            if( fontFamily.equalsIgnoreCase( HELVETICA ) ) {
                return HELVETICA_CLONE;
            } else if( fontFamily.equalsIgnoreCase( HELVETICA_BOLD ) ) {
                return HELVETICA_CLONE_BOLD;
            } else if( fontFamily.equalsIgnoreCase( HELVETICA_ITALIC ) ) {
                return  HELVETICA_CLONE_ITALIC;
            } else if( fontFamily.equalsIgnoreCase( HELVETICA_BOLD_ITALIC ) ) {
                return  HELVETICA_CLONE_BOLD_ITALIC;
            } else if( fontFamily.equalsIgnoreCase( TIMES ) ) {
                return  TIMES_CLONE;
            } else if( fontFamily.equalsIgnoreCase( TIMES_BOLD ) ) {
                return  TIMES_CLONE_BOLD;
            } else if( fontFamily.equalsIgnoreCase( TIMES_ITALIC ) ) {
                return  TIMES_CLONE_ITALIC;
            } else if( fontFamily.equalsIgnoreCase( TIMES_BOLD_ITALIC ) ) {
                return  TIMES_CLONE_BOLD_ITALIC;
            }else if( fontFamily.equalsIgnoreCase( COURIER ) ) {
                return COURIER_CLONE;
            } else if( fontFamily.equalsIgnoreCase( COURIER_BOLD ) ) {
                return COURIER_CLONE_BOLD;
            } else if( fontFamily.equalsIgnoreCase( COURIER_ITALIC ) ) {
                return COURIER_CLONE_ITALIC ;
            } else if( fontFamily.equalsIgnoreCase( COURIER_BOLD_ITALIC ) ) {
                return COURIER_CLONE_BOLD_ITALIC ;
            } else if( fontFamily.equalsIgnoreCase( SYMBOL ) ) {
                return  SYMBOL_CLONE;
            }
        }
        
        // Unmatched names come back unchanged. Examples are "Helvetica" or "SymbolPi" on Irix,
        // "Lucida Sans" or "Serif" elsewhere, and any unknown family.
        return fontFamily;
    }

}
