package com.tallezo.mathdoc.font;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.util.ResourceLoader;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;
import com.tallezo.util.StringToolsJapanese;
import com.tallezo.util.StringToolsSimplifiedChinese;

import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * This is a helper class that aids in resolving what font to use based on a 
 * character code and a set of attribute values.  This class makes use of a 
 * collection of font indexers to actually do the work, but does not expose the
 * indexers directly.
 */

public class WmiFontResolver {

    /**
     * Set once during class initialisation. It is the screen resolution divided by 72, e.g. 96 DPI
     * gives 1.333; it is 1.0 when headless.
     */
    public static float DPI_SCALE_FACTOR;

    /**
     * Same name as ESSTIX_SYMBOL_FONT, so either constant matches the same family.
     */
    public static final String SYMBOL_FONT = "ESSTIXOne";
    public static final String ESSTIX_SYMBOL_FONT = "ESSTIXOne";
    
    public static final String FONT_RESOURCES_PACKAGE = "/com/tallezo/mathdoc/font/resources/";

    private final static String MAPLE_PI_FONT_FILE_NAME = "MaplePi.ttf";
    public static final String FONT_KEY_POSTFIX = ".font";

    // characters the ESSTIX symbol font must be able to display
    private final static String REQUIRED_SYMBOL_CHARACTERS = "⎧⎫⎪\u239b\u239e⎤";

    public final static String MAPLE_PI_FONT_NAME = "MaplePi";
    public final static String ESSTIX_ONE_FONT_FILE_NAME = "ESSTIX1_.TTF";

    private static FontIndexer maplePiIndexer = null;

    private static Font maplePiFont;

    private static Font esstixSourceFont;

    /**
     * Upper bounds for the two font caches. Zoom factors of 1000 or more, and sizes outside 1..49,
     * are resolved without caching.
     */
    private static final int MAX_ZOOM_FACTOR = 1000;
    private static final int MAX_FONT_SIZE = 50;

    /**
     * Keyed by the entries of indexedFonts; each value is the fully qualified name of an indexer
     * class. It stays empty when headless, so no indexer can then be found.
     */
    private static final Map fontName2IndexerClassName = new HashMap();
    private static final Map fontIndexerMap = new HashMap();

    protected static HashSet monospacedFamilySet = new HashSet();

    /**
     * Order matters: getFontForCharacter scans these in sequence and takes the first indexer that
     * maps a character. Each entry also needs a matching indexer class name built in the static
     * block.
     */
    private static String[] indexedFonts = new String[] {
            ESSTIX_SYMBOL_FONT, "ESSTIXTwo", "ESSTIXThree", "ESSTIXFour",
            "ESSTIXFive", "ESSTIXSix", "ESSTIXSeven", "ESSTIXEight",
            "ESSTIXNine", "ESSTIXTen", "ESSTIXEleven", "ESSTIXTwelve",
            "ESSTIXThirteen", "ESSTIXFourteen", "ESSTIXFifteen" };

    static {
        // fonts are not loaded in a headless environment
        if (!GraphicsEnvironment.isHeadless()) {

            // create the mappings between fonts and indexer class names
            String prefix = "com.tallezo.mathdoc.font.";
            String suffix = "Indexer";
            for (int i = 0; i < indexedFonts.length; i++) {
                String camelCase = indexedFonts[i];
                // Drops the six-letter "ESSTIX" prefix. For example, "ESSTIXTwo" becomes
                // "EsstixTwo", giving the class com.tallezo.mathdoc.font.EsstixTwoIndexer.
                if (camelCase.startsWith("ESSTIX")) {
                    camelCase = new StringBuilder("Esstix")
                            .append(camelCase.substring(6)).toString();
                }

                String cname = new StringBuilder(prefix).append(camelCase)
                        .append(suffix).toString();
                String key = indexedFonts[i];

                fontName2IndexerClassName.put(key, cname);
            }
            // load the fonts
            try {

                // If this load throws, MaplePi is not attempted and both fonts stay null.
                esstixSourceFont = ResourceLoader
                        .getResourceAsFont(FONT_RESOURCES_PACKAGE
                                + ESSTIX_ONE_FONT_FILE_NAME);
                maplePiFont = ResourceLoader
                        .getResourceAsFont(FONT_RESOURCES_PACKAGE
                                + MAPLE_PI_FONT_FILE_NAME);
            }
            catch (FontFormatException ffe) {
                WmiErrorLog.log(ffe);
            }
            catch (IOException ie) {
                WmiErrorLog.log(ie);
            }

            // scale factor of the screen resolution relative to 72 DPI
            DPI_SCALE_FACTOR = (float) (Toolkit.getDefaultToolkit()
                    .getScreenResolution() / 72.0);

        } else {
            // if headless, this has no purpose
            DPI_SCALE_FACTOR = 1.0f;
        }
        // A font file that can't be had falls back to the platform's font of that name.
        if (esstixSourceFont == null) {
            esstixSourceFont = new Font(ESSTIX_SYMBOL_FONT, Font.PLAIN, 1);
        }
        if (maplePiFont == null) {
            maplePiFont = new Font(MAPLE_PI_FONT_NAME, Font.PLAIN, 1);
        }
    }

    /**
     * Static initialisers run in source order, so these see the fonts loaded by the block above.
     * If loading failed or the environment is headless, they are built from the fallback fonts.
     */
    private static WmiFontCache esstixCache = new WmiFontCache(esstixSourceFont);
    private static WmiFontCache maplePiCache = new WmiFontCache(maplePiFont);

    /**
     * Simple font caching mechanism
     */
    private static HashMap[][] fontCache = new HashMap[MAX_ZOOM_FACTOR][];
    private static HashMap[][] printFontCache = new HashMap[MAX_ZOOM_FACTOR][];

    /**
     * Font family caching mechanism. Note that this may block memory from being
     * reclaimed
     */
    private static HashMap fontFamilyCache = new HashMap();

    /**
     * Font metrics cache. This may block memory from being reclaimed.
     */
    private static HashMap metricsCache = new HashMap();

    /**
     * Creation of the FontIndexer classes is deferred until requested by a font
     * family name.
     * 
     * @param fontName
     * @return the indexer for the font family, or null if there is none
     */
    private static FontIndexer getFontIndexer(String fontName) {
        // A failed class load is only logged and not stored, so the lookup is retried on each call
        // and returns null.
        if (!fontIndexerMap.containsKey(fontName)) {
            String className = (String) fontName2IndexerClassName.get(fontName);
            if (className == null) {
                return null;
            }
            try {
                Class encoderClass = Class.forName(className);
                fontIndexerMap.put(fontName, encoderClass.newInstance());
            } catch (Exception e) {
                WmiErrorLog.log(e);
            }
        }

        return (FontIndexer) fontIndexerMap.get(fontName);
    }

    private static String[] availableFontFamilies = null;

    private static String defaultSerifFontFamily = null;

    private static Font[] asianFonts = null;

    private static String defaultAsianFontName = null;

    private static final String FONT_DEFAULT_MONOSPACED = "Lucida Sans Typewriter"; //$NON-NLS-1$

    private static final String FONT_DEFAULT_SANSSERIF = "Lucida Sans"; //$NON-NLS-1$

    private static final String FONT_DEFAULT_SERIF = "Lucida Bright"; //$NON-NLS-1$

    private static final String FONT_TIMES_NEW_ROMAN = "Times New Roman"; //$NON-NLS-1$

    private static final String FONT_DEFAULT_MONOSPACED_JAPANESE = RuntimePlatform.isMac() ? "MS Gothic"
            : "MS Gothic"; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Must stay declared above fontFamilyMap: buildFontFamilyMap reads it through
     * getDefaultSansSerifFontFamily while the class is still initialising.
     */
    private static final String FONT_DEFAULT_SANSSERIF_JAPANESE = getDefaultJapaneseSansSerifFont();

    private static final String FONT_DEFAULT_SERIF_JAPANESE = RuntimePlatform.isMac() ? "Hiragino Mincho Pro"
            : "MS Mincho"; //$NON-NLS-1$ //$NON-NLS-2$

    public static final String FONT_DEFAULT_JAPANESE = FONT_DEFAULT_SANSSERIF_JAPANESE;
    
    public static final String FONT_DEFAULT_KOREAN = "바탕체"; //$NON-NLS-1$

    public static final String FONT_DEFAULT_CHINESE_SIMPLIFIED = "SimSun"; //$NON-NLS-1$

    public static final String FONT_DEFAULT_CHINESE_TRADITIONAL = "MingLiU"; //$NON-NLS-1$

    private static final String FONT_FAMILIES_MONOSPACED[] = new String[] {
            "American Typewriter", "Andale Mono", "Courier", "Courier New",
            "Lucida Sans Typewriter", "MS Gothic", "Monaco", "Monospaced",
            "SimSun" };

    private static final String FONT_FAMILIES_SERIF[] = new String[] {
            "Apple Chancery", "AppleMyungjo", "Baskeville",
            "Baskeville Old Face", "Batang", "Bell MT",
            "Bernard MT Condensed", "BiauKai", "Book Antiqua",
            "Bookman Old Style", "Calisto MT", "Century", "Century Schoolbook",
            "Cochin", "Colonna MT", "Copper Black", "Curiz MT", "Didot",
            "Edwardian Script ITC", "Engravers MT", "Footlight MT Light",
            "Garamond", "Georgia", "Goudy Old Style", "Harrington",
            "Hoefler Text", "Imprint MT Shadow", "LiSong Pro",
            "Lucida Blackletter", "Lucida Bright", "Lucida Fax", "MS Mincho",
            "MS PMincho", "Matura MT Script Capitals", "Mistral",
            "Modern No. 20", "Monotype Corsiva", "Onyx", "PMingLiU", "Papyrus",
            "Playbil", "Rockwell", "Rockwell Extra Bold", "STFangsong",
            "STKaiti", "STSong", "Serif", "Stencil", "Times", "Times New Roman",
            "Wide Latin", "Zapfino" };

    private static final String FONT_FAMILIES_SANSSERIF[] = new String[] {
            "#GungSeo", "#HeadLineA", "#PCMyungjo", "#PilGi",
            "Abadi MT Condensed Extra Bold", "Abadi MT Condensed Light",
            "Apple Gothic", "Apple LiGothic", "Apple LiSung", "Arial",
            "Arial Black", "Arial Narrow", "Arial Rounded MT Bold",
            "Bauhaus 93", "Big Caslon", "Braggadocio", "Britannic Bold",
            "Brush Script MT", "Century Gothic", "Chalkboard", "Comic Sans MS",
            "Copperplate", "Copperplate Gothic Bold",
            "Copperplate Gothic Light", "Default", "Desdemona", "Dialog",
            "Dialog Input", "Eurostile", "Fang Song", "Futura", "Geneva",
            "Gill Sans", "Gill Sans Ultra Bold",
            "Gloucester MT Extra Condensed", "Gulim", "Haettenschweiler", "Hei",
            "Helvetica", "Helvetica Neue", "Herculanum",
            "Hiragino Kaku Gothic Pro", "Hiragino Kaku Gothic Std",
            "Hiragino Maru Gothic Pro", "Hiragino Mincho Pro", "Impact", "Kai",
            "Kino MT", "LiHei Pro", "Lucida Calligraphy", "Lucida Grande",
            "Lucida Handwriting", "Lucida Sans", "MS PGothic", "MT Extra",
            "Marker Felt", "News Gothic MT", "Optima", "Osaka",
            "Perpetua Titling MT", "STHeiti", "SansSerif", "Skia", "Song",
            "Tahoma", "Trebuchet MS", "Verdana" };

    /**
     * This function constructs the default font to use for descriptive text for
     * Japanese documents. On Mac OS versions up to 3 the Osaka font is used, on
     * later Mac OS versions Hiragino Kaku Gothic Pro, and on any other platform
     * MS Gothic.
     * 
     * @return base Japanese sans-serif font
     */
    private static String getDefaultJapaneseSansSerifFont() {
        String fontName = null;
        if (RuntimePlatform.isMac()) {
            if (RuntimePlatform.getMacOSVersion() <= 3) {
                fontName = "Osaka"; //$NON-NLS-1$
            } else {
                fontName = "Hiragino Kaku Gothic Pro"; //$NON-NLS-1$
            }
        } else {
            fontName = "MS Gothic"; //$NON-NLS-1$
        }

        return fontName;
    }

    /**
     * Built during class initialisation. While it runs, getDefaultSerifFontFamily sees a null map
     * and returns the plain serif default without caching it.
     */
    private static Map fontFamilyMap = buildFontFamilyMap();

    private static Map buildFontFamilyMap() {
        Map fontMap = new HashMap();

        // Later puts win. A name in several lists takes the last mapping, and installed families
        // (added next) override all three lists by mapping to themselves. For example, an
        // installed "Arial" maps to "Arial"; if it is absent, it maps to the default sans-serif
        // family.
        addFontFamilyMappings(fontMap, FONT_FAMILIES_MONOSPACED,
                getDefaultMonospacedFontFamily());
        addFontFamilyMappings(fontMap, FONT_FAMILIES_SANSSERIF,
                getDefaultSansSerifFontFamily());
        addFontFamilyMappings(fontMap, FONT_FAMILIES_SERIF,
                getDefaultSerifFontFamily());

        // Called for its side effect of filling availableFontFamilies, which the loop below reads.
        getAvailableFontFamilyNames();
        for (int i = 0; i < availableFontFamilies.length; i++) {
            fontMap
                    .put(availableFontFamilies[i], availableFontFamilies[i]);
        }

        // Put after the installed names so the symbol font always resolves to MaplePi.
        fontMap.put(ESSTIX_SYMBOL_FONT, MAPLE_PI_FONT_NAME);

        if (RuntimeLocale.isJapanese()) {
            addFontFamilyMappingIfNecessary(
                    StringToolsJapanese.JAPANESE_FONT_NAMES,
                    StringToolsJapanese.JAPANESE_FONT_ALTERNATE_NAMES, fontMap);
        } else {
            Locale locale = Locale.getDefault();
            if (RuntimeLocale.areLocalesEqual(locale, Locale.SIMPLIFIED_CHINESE)) {
                addFontFamilyMappingIfNecessary(
                        StringToolsSimplifiedChinese.SIMPLIFIED_CHINESE_FONT_NAMES,
                        StringToolsSimplifiedChinese.SIMPLIFIED_CHINESE_FONT_ALTERNATE_NAMES,
                        fontMap);
            }
        }

        return fontMap;

    }

    /**
     * preferred and alternate are parallel arrays. A preferred name gets its alternate only when
     * it is not installed, compared ignoring case. The lookup assumes the installed list is in
     * case-insensitive ascending order.
     */
    private static void addFontFamilyMappingIfNecessary(String[] preferred,
            String[] alternate, Map fontMap) {

        for (int i = 0; i < preferred.length; i++) {
            String preferredFontName = preferred[i];
            String alternateFontName = alternate[i];
            int r = binarySearch(availableFontFamilies, 0,
                    availableFontFamilies.length, preferredFontName);
            if (r < 0) {
                fontMap.put(preferredFontName, alternateFontName);
            }
        }
    }

    private static void addFontFamilyMappings(Map fontMap, String[] families,
            String mapping) {
        for (int i = 0; i < families.length; i++) {
            fontMap.put(families[i], mapping);
        }
    }

    /**
     * Returns the family name for the specified font, caching the result.
     * 
     * @param font
     *            The font for which the family name is requested.
     * @return The family name of the specified font.
     */
    private static String getFontFamily(Font font) {
        String fm = (String) fontFamilyCache.get(font);
        if (fm == null) {
            fm = font.getFamily();
            fontFamilyCache.put(font, fm);
        }

        return fm;
    }

    /**
     * Default constructor not available.
     */
    private WmiFontResolver() {
        super();
    }

    /**
     * Uses the names of individual fonts rather than families, so one family can contribute
     * several entries.
     */
    private static String[] getAllFontNames(GraphicsEnvironment env) {
        Font[] fonts = env.getAllFonts();
        String[] items = new String[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            items[i] = fonts[i].getName();
        }
        return items;
    }

    private static String[] getFontFamilyNames(GraphicsEnvironment env) {
        return env.getAvailableFontFamilyNames();
    }

    /**
     * Returns the list of font family names that are available for use in the
     * current configuration.
     * <p>
     * If retrieving the family names throws a NullPointerException, the names
     * of all fonts are used instead.
     * 
     * @return a sorted list of font family names.
     */

    public static String[] getAvailableFontFamilyNames() {
        // Computed once. If both lookups fail the field stays null and the work is redone on the
        // next call.
        if (availableFontFamilies == null) {
            GraphicsEnvironment env = GraphicsEnvironment
                    .getLocalGraphicsEnvironment();

            try {
                availableFontFamilies = getFontFamilyNames(env);
            } catch (java.lang.NullPointerException e1) {
                try {
                    availableFontFamilies = getAllFontNames(env);
                } catch (java.lang.NullPointerException e) {
                    // no font names available
                }
            }

            if (availableFontFamilies != null) {
                // When the ESSTIX symbol font is listed, it is filtered out,
                // together with the "Monospaced" entry for Japanese and
                // Korean locales.
                int monoPosition = -1;
                if (RuntimeLocale.isJapanese() || RuntimeLocale.isKorean()) {
                    monoPosition = binarySearch(availableFontFamilies, 0,
                            availableFontFamilies.length, "Monospaced"); //$NON-NLS-1$
                }

                // Case-sensitive search; a negative result means the symbol font is not listed and
                // nothing is removed.
                int position = Arrays.binarySearch(availableFontFamilies,
                        ESSTIX_SYMBOL_FONT);
                if (position > -1) {
                    ArrayList newItems = new ArrayList(
                            availableFontFamilies.length);
                    for (int i = 0; i < availableFontFamilies.length; i++) {
                        if ((i != position)
                                && ((monoPosition == -1) || (i != monoPosition))) {
                            newItems.add(availableFontFamilies[i]);
                        }
                    }

                    availableFontFamilies = (String[]) newItems
                            .toArray(new String[newItems.size()]);
                }
            }
        }

        return availableFontFamilies;
    }

    /**
     * Case-insensitive binary search. Note that this only returns SOME index
     * that matches the key; this does not mean additional matches do not
     * exist. Would need to search out to the edges to make that guarantee
     * @param array
     * @param start
     * @param end
     * @param key
     * @return the index of a match, or -1 if there is none
     */
    private static int binarySearch(String[] array, int start, int end, String key) {
        // Unlike Arrays.binarySearch, a miss returns -1, not an insertion point. The array must be
        // sorted ignoring case. For example, with {"Arial", "Courier", "Times"} and key "courier",
        // the midpoint 1 matches at once; the key "Zapf" recurses right until start equals end and
        // yields -1.
        int i = -1;
        
        if(start < end) {
            // Midpoint measured from start so it stays inside [start, end).
            i = (end-start)/2 + start;
            int res = array[i].compareToIgnoreCase(key);
            if(res > 0) {
                // shift to the previous block
                i = binarySearch(array, start, i, key); 
                
            }
            else if(res < 0) {
                // shift to the next block
                 i = binarySearch(array, i +1, end, key); 
            }
            
            
        }
        return i;
    }

    /**
     * Returns the index of the first character of the string that cannot be
     * represented by the specified font. If all characters can be represented,
     * the string length is returned when the font has an indexer, and -1
     * otherwise.
     * 
     * @param font
     * @param characters
     * @return
     */
    public static int canDisplayUpTo(Font font, String characters) {
        // The result is -1 only when no indexer exists and every character is displayable. With an
        // indexer, an empty string gives 0.
        int renderLimit = -1;

        FontIndexer indexer = getFontIndexer(getFontFamily(font));

        if (indexer != null) {
            int size = characters.length();
            renderLimit = size;
            for (int i = 0; i < size; i++) {
                char ch = indexer.get(characters.charAt(i));
                // An indexer returns 0 for a character it has no mapping for.
                if (ch == 0) {
                    renderLimit = i;
                    break;
                }
            }
        }

        if (renderLimit == -1) {
            // All of the characters would render using their corresponding
            // code-points,
            // so we need to make sure they're all available in the font.

            for (int i = 0; i < characters.length(); i++) {
                // Newlines are not checked against the font.
                if ((characters.charAt(i) != '\n')
                        && (!font.canDisplay(characters.charAt(i)))) {
                    renderLimit = i;
                    break;
                }
            }

        }

        return renderLimit;
    }

    /**
     * Determines if the specified font is (likely to be) a monospaced font.
     * 
     * @param font
     *            the font to test
     * @return true if the specified font is (likely to be) monospaced, or false
     *         otherwise.
     * @see #monospacedFamilySet
     */
    public static boolean isMonospacedFont(Font font) {
        String family = getFontFamily(font);

        // The family is lower-cased before lookup, so entries in monospacedFamilySet must be lower
        // case.
        return monospacedFamilySet.contains(family.toLowerCase());
    }

    public static String findExistingFontFamily(String family) {
        // Unknown names, including null, fall back to the default serif family.
        family = (String) fontFamilyMap.get(family);
        if (family == null) {
            family = getDefaultSerifFontFamily();
        }
        return family;
    }

    /**
     * Returns the font family name to use for default monospaced text.
     * 
     * @return the font family name to use for default monospaced text.
     */
    public static String getDefaultMonospacedFontFamily() {
        String family = FONT_DEFAULT_MONOSPACED;
        if (RuntimeLocale.isJapanese()) {
            family = FONT_DEFAULT_MONOSPACED_JAPANESE;
        } else if (RuntimeLocale.isKorean()) {
            family = FONT_DEFAULT_KOREAN;
        }

        return family;
    }

    /**
     * Returns the default serif font for the current configuration.
     * 
     * @return the default serif font for the current configuration.
     */
    public static String getDefaultSerifFontFamily() {
        // Guards calls made while fontFamilyMap is still being built. The result is not cached
        // then, so a later call recomputes it from the finished map.
        if (fontFamilyMap == null) {
            return FONT_DEFAULT_SERIF;
        }
        if (defaultSerifFontFamily == null) {
            // Times New Roman is in the serif list, so once the map is built this yields either
            // the installed family or the serif default. Japanese and Korean locales then override
            // it.
            if ((fontFamilyMap == null)
                    || (fontFamilyMap.get(FONT_TIMES_NEW_ROMAN) == null)) {
                defaultSerifFontFamily = FONT_DEFAULT_SERIF;
            } else {
                defaultSerifFontFamily = (String) fontFamilyMap
                        .get(FONT_TIMES_NEW_ROMAN);
            }
            if (RuntimeLocale.isJapanese()) {
                defaultSerifFontFamily = FONT_DEFAULT_SERIF_JAPANESE;
            } else if (RuntimeLocale.isKorean()) {
                defaultSerifFontFamily = FONT_DEFAULT_KOREAN;
            }
        }
        return defaultSerifFontFamily;
    }

    /**
     * Returns the font family name to use for default san-serif text.
     * 
     * @return the font family name to use for default sans-serif text.
     */
    public static String getDefaultSansSerifFontFamily() {
        String family = FONT_DEFAULT_SANSSERIF;
        if (RuntimeLocale.isJapanese()) {
            family = FONT_DEFAULT_SANSSERIF_JAPANESE;
        } else if (RuntimeLocale.isKorean()) {
            family = FONT_DEFAULT_KOREAN;
        }

        return family;
    }

    /**
     * Returns the default font family for Style sets. This method takes into
     * account the requirements for the Japanese localization.
     * 
     * @return
     */
    public static String getDefaultStyleFontFamily() {
        String family = FONT_TIMES_NEW_ROMAN;
        // Uses the encoding locale, whereas the other defaults consult RuntimeLocale directly.
        Locale locale = RuntimeLocale.getEncodingLocale();
        if (RuntimeLocale.areLocalesEqual(locale, Locale.JAPANESE)) {
            family = FONT_DEFAULT_JAPANESE;
        }

        return family;
    }

    /**
     * Returns the font which contains a mapping specifically for the first
     * character of the provided string.
     * 
     * @param characters
     * @param font
     *            the font to map to
     * @return the font which maps the specified character to an actual glyph, or
     *         the input font if no alternative can be found.
     */
    public static Font getFontForCharacter(String characters, Font font) {
        // starting point: can we render this character
        boolean found = false;

        Font rfont = font;

        // Null or empty input returns the given font unchanged, as does a character no indexer
        // maps.
        if ((characters != null) && (characters.length() > 0)) {
            char targetChar = characters.charAt(0);

            // MaplePi keeps the caller's style and size.
            if (shouldUseMaplePi(targetChar)) {
                // use MaplePi
                rfont = maplePiCache.getFont(font.getStyle(), font.getSize());
            } else {
                FontIndexer indexer = getFontIndexer(getFontFamily(font));
                if (indexer != null) {
                    char ch = indexer.get(targetChar);
                    if (ch != 0) {
                        // if we can map it using our current font, it passes
                        found = true;

                    }
                }

                // if we have not found the character, our work is not complete
                if (!found) {
                    // if the mapped character is not a known mapping, start
                    // looking through the list of
                    // fonts for one which can map it
                    int style = font.getStyle();
                    // Style is passed so an indexer can map differently for bold or italic. The
                    // returned font comes from the matching indexer, not from the caller's family.
                    for (int i = 0; i < indexedFonts.length; i++) {
                        indexer = getFontIndexer(indexedFonts[i]);
                        // Headless, no indexer is registered and none can map the character.
                        char ch = (indexer != null) ? indexer.get(targetChar, style) : 0;
                        if (ch != 0) {
                            // return the first match found
                            rfont = indexer.getFont(style, font.getSize());
                            break;
                        }
                    }
                }
            }
        }

        return rfont;
    }

    /**
     * This maps the character to what it should look like graphically
     * 
     * @param character
     * @param font
     * @return the mapped character, if a mapped character was found, or if one
     *         was not found, the original character
     */
    public static char mapCharacterForFont(char character, Font font) {
        char nchar = character;

        // lead with our indexers
        FontIndexer indexer = getIndexer(font, character);
        if (indexer != null) {
            // get the character glyph to use for this
            char ch = indexer.get(character);
            // 0 means no mapping, so the original character is kept.
            if (ch != 0) {
                nchar = ch;
            }
        }

        return nchar;
    }

    /**
     * This maps the characters, up to the given limit, to what they should
     * look like graphically
     * 
     * @param characters
     * @param font
     * @param limit
     *            the maximum number of characters to map
     * @return the mapped string, if an indexer was found, or if one was not
     *         found, the original string
     */
    public static String mapCharactersForFont(String characters, Font font,
            int limit) {
        // The indexer is chosen from the first character only and applied to all of them, so
        // characters must not be empty.
        FontIndexer indexer = getIndexer(font, characters.charAt(0));

        if (indexer != null) {
            int size = characters.length();

            // Clipped only when an indexer exists; without one the full string is returned. For
            // example, "abc" with limit 1 yields a single mapped character.
            if ((limit != MAP_ALL_CHARS) && (size > limit)) {
                size = limit;
            }

            char[] data = new char[size];
            for (int i = 0; i < size; i++) {
                char source = characters.charAt(i);
                data[i] = indexer.get(source);

                // Unmapped characters pass through unchanged.
                if (data[i] == 0) {
                    data[i] = source;
                }
            }
            characters = new String(data);
        }

        return characters;
    }

    /*
     * Retrieves the appropriate character indexer for the given font and the
     * specified character.
     */
    private static FontIndexer getIndexer(Font font, char c) {
        FontIndexer indexer = null;
        if (shouldUseMaplePi(c)) {
            // use MaplePi
            if (maplePiIndexer == null) {
                // Created on first use and reused afterwards.
                maplePiIndexer = new MaplePiIndexer();
            }

            indexer = maplePiIndexer;
        } else {
            indexer = getFontIndexer(getFontFamily(font));
        }

        return indexer;
    }

    private static boolean shouldUseMaplePi(char c) {
        // Render Greek with MaplePi, unless the current locale is GREEK. Need
        // to exclude the final sigma character (he's rendered differently).
        if ((('\u0391' <= c) && (c <= '\u03C9')) && (c != '\u03C2')
                && (!RuntimeLocale.isGreek())) {
            return true;
        }

        return false;
    }

    public final static int MAP_ALL_CHARS = -1;

    public final static int MAP_ONE_CHAR = 1;

    /**
     * Resolves a Font based on a WmiAttributeSet and a zoom factor.
     * 
     * @param attributes
     * @param zoomFactor
     * @return
     */
    public static Font getFont(WmiFontAttributeSet attributes, int zoomFactor,
            boolean forPrint) {
        // The cache key is the attribute set, with zoom and print mode selecting the array. An
        // attribute set must therefore keep a stable equals and hashCode while it is cached.
        HashMap[] cache = null;
        HashMap map = null;
        int size = attributes.getSize();

        if (zoomFactor < fontCache.length) {
            if (forPrint) {
                cache = printFontCache[zoomFactor];

                if (cache == null) {
                    cache = printFontCache[zoomFactor] = new HashMap[MAX_FONT_SIZE];
                }
            } else {
                cache = fontCache[zoomFactor];

                if (cache == null) {
                    cache = fontCache[zoomFactor] = new HashMap[MAX_FONT_SIZE];
                }
            }

            if ((size > 0) && (size < MAX_FONT_SIZE)) {
                map = cache[size];

                if (map == null) {
                    cache[size] = new HashMap();
                }
            }
        }

        Font font = null;
        String family = attributes.getFamily();

        if (map != null) {
            font = (Font) map.get(attributes);
        }

        if (font == null) {
            int baseStyle = Font.PLAIN;

            // Style 1 selects bold and style 2 italic; both may be combined.
            if (attributes.hasStyle(WmiFontAttributeSet.BOLD_STYLE)) {
                baseStyle |= Font.BOLD;
            }

            if (attributes.hasStyle(WmiFontAttributeSet.ITALIC_STYLE)) {

                baseStyle |= Font.ITALIC;
            }

            // The zoom factor is a percentage and integer division truncates. For example, zoom
            // 150 at size 11 gives 16.
            int adjustedSize = (zoomFactor * size) / 100;
            if (family.equals(MAPLE_PI_FONT_NAME)) {
                // Derived from the bundled MaplePi font at the zoomed size; bold and italic are
                // not applied on this path.
                font = maplePiFont.deriveFont((float) adjustedSize);
            }

            if (font == null) {
                font = new Font(findExistingFontFamily(family), baseStyle,
                        adjustedSize);
            }
            if (map != null) {
                map.put(attributes, font);
            }

        }

        return font;

    }

    /**
     * Retrieve a font for rendering operator nodes.
     * 
     * @param size
     *            the size of the font
     * @return the requested font
     */
    public static Font getOperatorRendererFont(int size) {
        return esstixCache.getFont(Font.PLAIN, size);

    }

    /**
     * Returns the requested font.
     * 
     * @param name
     *            The name of the font to retrieve.
     * @param style
     *            The font style associated with the font.
     * @param size
     *            The font size, in points.
     * @return The font.
     */
    public static Font getFont(String name, int style, int size) {
        Font returnFont = null;

        // For any name other than the ESSTIX symbol font, this constructed font is what is
        // returned.
        returnFont = new Font(name, style, size);

        if (name.equals(ESSTIX_SYMBOL_FONT)
                && ((returnFont == null) || (returnFont
                        .canDisplayUpTo(REQUIRED_SYMBOL_CHARACTERS) != -1))) {
            // fall back to MaplePi if ESSTIX fonts are broken
            returnFont = maplePiFont.deriveFont(style, size);
        } else if (name.equals(ESSTIX_SYMBOL_FONT)) {
            returnFont = esstixSourceFont.deriveFont(style, size);
        }

        return returnFont;
    }

    /**
     * Returns font metrics based on the specified font.
     * 
     * @param font
     *            The font
     * @return The corresponding font metrics
     */

    public static WmiFontMetrics getFontMetrics(Font font) {
        // Keyed by Font, one entry per distinct font, kept for the life of the class.
        WmiFontMetrics metrics = (WmiFontMetrics) metricsCache.get(font);

        if (metrics == null) {
            metrics = WmiFontMetrics.createFontMetrics(font);
            metricsCache.put(font, metrics);
        }

        return metrics;
    }

    /**
     * This method retrieves the name of a Japanese, Korean, or Chinese font
     * that can be used to display the specified string. If none of these fonts
     * can display the whole string, a default CJK font for the current locale
     * is returned.
     * 
     * @param text
     *            The text to be displayed.
     * @return The name of an appropriate CJK font that can be used to display
     *         the specified string.
     */

    public static String getCJKFontForText(String text) {
        if (asianFonts == null) {
            // Built once at 12pt plain through createFont, so mapped family names apply. Their
            // order sets precedence: Japanese, Korean, Simplified Chinese, then Traditional
            // Chinese.
            asianFonts = new Font[] {
                    createFont(FONT_DEFAULT_JAPANESE),
                    createFont(FONT_DEFAULT_KOREAN),
                    createFont(FONT_DEFAULT_CHINESE_SIMPLIFIED),
                    createFont(FONT_DEFAULT_CHINESE_TRADITIONAL) };

        }

        String fontName = null;
        for (int i = 0; i < asianFonts.length; i++) {
            // A negative result means the whole string is displayable. An empty string therefore
            // selects the first font.
            if (asianFonts[i].canDisplayUpTo(text) < 0) {
                fontName = asianFonts[i].getFamily();
                break;
            }
        }

        if (fontName == null) {
            // Chosen from the default locale the first time and then reused for every later call.
            if (defaultAsianFontName == null) {
                Locale l = Locale.getDefault();
                if (RuntimeLocale.areLocalesEqual(l, Locale.KOREAN)) {
                    defaultAsianFontName = "바탕체"; //$NON-NLS-1$
                } else if (RuntimeLocale.areLocalesEqual(l, Locale.SIMPLIFIED_CHINESE)) {
                    defaultAsianFontName = "SimSun"; //$NON-NLS-1$
                } else if (RuntimeLocale.areLocalesEqual(l, Locale.TRADITIONAL_CHINESE)) {
                    defaultAsianFontName = "MingLiU"; //$NON-NLS-1$
                } else {
                    defaultAsianFontName = FONT_DEFAULT_JAPANESE;
                }
            }

            fontName = defaultAsianFontName;
        }

        return fontName;
    }

    private static Font createFont(String fontName) {
        String mappedFontName = (String) fontFamilyMap.get(fontName);
        if (mappedFontName == null) {
            mappedFontName = fontName;
        }
        // Style 0 is Font.PLAIN; the size only matters for glyph coverage checks.
        return new Font(mappedFontName, Font.PLAIN, 12);
    }
}
