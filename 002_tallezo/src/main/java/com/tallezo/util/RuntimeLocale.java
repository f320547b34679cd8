package com.tallezo.util;

import com.tallezo.util.encoder.AbstractStringEncoder;
import com.tallezo.util.encoder.Cp1250Encoder;
import com.tallezo.util.encoder.Cp1251Encoder;
import com.tallezo.util.encoder.Cp1252Encoder;
import com.tallezo.util.encoder.Cp1253Encoder;
import com.tallezo.util.encoder.Cp1254Encoder;
import com.tallezo.util.encoder.Cp1256Encoder;
import com.tallezo.util.encoder.Cp1257Encoder;
import com.tallezo.util.encoder.Cp1258Encoder;
import com.tallezo.util.encoder.Cp874Encoder;
import com.tallezo.util.encoder.Cp936Encoder;
import com.tallezo.util.encoder.Cp949Encoder;
import com.tallezo.util.encoder.Cp950Encoder;
import com.tallezo.util.encoder.KernelEncoder;
import com.tallezo.util.encoder.MacCenteuroEncoder;
import com.tallezo.util.encoder.MacChinsimpEncoder;
import com.tallezo.util.encoder.MacChintradEncoder;
import com.tallezo.util.encoder.MacCroatianEncoder;
import com.tallezo.util.encoder.MacCyrillicEncoder;
import com.tallezo.util.encoder.MacGreekEncoder;
import com.tallezo.util.encoder.MacIcelandEncoder;
import com.tallezo.util.encoder.MacJapaneseEncoder;
import com.tallezo.util.encoder.MacKoreanEncoder;
import com.tallezo.util.encoder.MacRomanEncoder;
import com.tallezo.util.encoder.MacRomanianEncoder;
import com.tallezo.util.encoder.MacThaiEncoder;
import com.tallezo.util.encoder.MacTurkishEncoder;
import com.tallezo.util.encoder.ShiftJISEncoder;
import com.tallezo.util.encoder.UTF8Encoder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Set;

/*
 * Methods and constants related to the user's locale choice.
 * 
 * The display locale selects the localization used by the UI. It falls back to the encoding locale, the JVM default
 * locale or English, depending on which of them is supported.
 * 
 * The encoding locale is used to select the export encoder. If it has not been set, the JVM default locale is used.
 * The kernel encoder wraps the export encoder on Windows and UTF-8 elsewhere.
 */
public class RuntimeLocale {

    public final static Locale GREEK = new Locale("el"); //$NON-NLS-1$

    public final static Locale HUNGARIAN = new Locale("hu"); //$NON-NLS-1$

    /**
     * Three-letter ISO 639-2 codes as returned by Locale.getISO3Language. Kept in ascending order
     * because Arrays.binarySearch is used on this list.
     */
    private static final String[] CP1250 = {
            "ces", //$NON-NLS-1$
            "hrv", //$NON-NLS-1$
            "hun", //$NON-NLS-1$
            "pol", //$NON-NLS-1$
            "ron", //$NON-NLS-1$
            "slk", //$NON-NLS-1$
            "slv"}; //$NON-NLS-1$

    /**
     * Ascending order is required by Arrays.binarySearch.
     */
    private static final String[] CP1251 = {"bul", "rus"}; //$NON-NLS-1$ //$NON-NLS-2$

    private static final String[] CP1252 = {
            "cat", //$NON-NLS-1$
            "dan", //$NON-NLS-1$
            "nld", //$NON-NLS-1$
            "eng", //$NON-NLS-1$
            "fin", //$NON-NLS-1$
            "fra", //$NON-NLS-1$
            "deu", //$NON-NLS-1$
            "ita", //$NON-NLS-1$
            "nor", //$NON-NLS-1$
            "por", //$NON-NLS-1$
            "spa", //$NON-NLS-1$
            "swe"}; //$NON-NLS-1$

    /**
     * Ascending order is required by Arrays.binarySearch.
     */
    private static final String[] CP1257 = {"est", "lav", "lit"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

    /**
     * Single-language code pages are matched with equals, so only the ISO3 code itself matters.
     */
    private static final String CP1253 = "ell"; //$NON-NLS-1$

    private static final String CP1254 = "tur"; //$NON-NLS-1$

    private static final String CP1256 = "ara"; //$NON-NLS-1$

    private static final String CP1258 = "vie"; //$NON-NLS-1$

    private static final String CP874 = "tha"; //$NON-NLS-1$

    private static final String CHINESE = "zho"; //$NON-NLS-1$

    private static final String SHIFT_JIS = "jpn"; //$NON-NLS-1$

    private static final String CP949 = "kor"; //$NON-NLS-1$

    /**
     * Ascending order is required by Arrays.binarySearch.
     */
    private static final String[] MACCENTEURO = {
            "ces", //$NON-NLS-1$
            "est", //$NON-NLS-1$
            "hun", //$NON-NLS-1$
            "lav", //$NON-NLS-1$
            "lit", //$NON-NLS-1$
            "pol", //$NON-NLS-1$
            "slk", //$NON-NLS-1$
            "slv", //$NON-NLS-1$
            "wen"}; //$NON-NLS-1$

    /**
     * Ascending order is required by Arrays.binarySearch.
     */
    private static final String[] MACTURKISH = {"kur", "tur"}; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Ascending order is required by Arrays.binarySearch.
     */
    private static final String[] MACCYRILLIC = {
            "bel", //$NON-NLS-1$
            "bul", //$NON-NLS-1$
            "mkd", //$NON-NLS-1$
            "mol", //$NON-NLS-1$
            "rus", //$NON-NLS-1$
            "srp", //$NON-NLS-1$
            "ukr"}; //$NON-NLS-1$

    private static final String[] MACROMAN = {
            "sqi", //$NON-NLS-1$
            "dan", //$NON-NLS-1$
            "nld", //$NON-NLS-1$
            "eng", //$NON-NLS-1$
            "fin", //$NON-NLS-1$
            "fra", //$NON-NLS-1$
            "deu", //$NON-NLS-1$
            "ita", //$NON-NLS-1$
            "nor", //$NON-NLS-1$
            "por", //$NON-NLS-1$
            "spa", //$NON-NLS-1$
            "swe"}; //$NON-NLS-1$

    private static final String MACCHINESE = "zho"; //$NON-NLS-1$

    private static final String MACCROATIAN = "hrv"; //$NON-NLS-1$

    private static final String MACGREEK = "ell"; //$NON-NLS-1$

    private static final String MACICELAND = "isl"; //$NON-NLS-1$

    private static final String MACJAPANESE = "jpn"; //$NON-NLS-1$

    private static final String MACKOREAN = "kor"; //$NON-NLS-1$

    private static final String MACROMANIAN = "ron"; //$NON-NLS-1$

    private static final String MACTHAI = "tha"; //$NON-NLS-1$

    private static boolean isGreek = false;

    private static boolean isJapanese = false;

    private static boolean isKorean = false;

    private static boolean isSimplifiedChinese = false;

    /**
     * Both encoders are created lazily and then cached. Changing the encoding locale afterwards
     * does not re-select them.
     */
    private static KernelEncoder kernelEncoder = null;

    private static AbstractStringEncoder exportEncoder = null;

    /**
     * If not set, the JVM default locale is used.
     */
    private static Locale encodingLocale = null;

    /**
     * Checked in order "cached locale", "encoding locale", default locale.
     */
    private static Locale displayLocale = null;

    /**
     * Supported locales are collected in this object.
     */
    private static Set supportedLocalizations = new HashSet();

    static {
        Locale l = Locale.getDefault();
        // On other platforms the flags stay false until setDisplayLocale is called.
        if (RuntimePlatform.isMac() || RuntimePlatform.isWindows()) {
            setFlags(l);
        }
        // English and Japanese are available from the start. Other localizations are added through
        // addSupportedLocalization.
        addSupportedLocalization(Locale.ENGLISH);
        addSupportedLocalization(Locale.JAPANESE);
    }

    /**
     * At most one flag ends up true, with priority Greek, Japanese, Korean, then simplified
     * Chinese.
     */
    private static void setFlags(Locale l) {
        RuntimeLocale.isGreek = areLocalesEqual(l, GREEK);
        RuntimeLocale.isJapanese = RuntimeLocale.isGreek ? false : areLocalesEqual(l, Locale.JAPANESE);
        RuntimeLocale.isKorean = RuntimeLocale.isJapanese ? false : areLocalesEqual(l, Locale.KOREAN);
        // Only zh_CN matches here, because normalize keeps the country for zh. By contrast ja_JP
        // matches Japanese, since it normalizes to ja.
        RuntimeLocale.isSimplifiedChinese = RuntimeLocale.isKorean ? false :
                areLocalesEqual(l, Locale.SIMPLIFIED_CHINESE);
    }

    /**
     * Sets the display locale of the UI. An unsupported locale is replaced by the JVM default locale or, if that is
     * not supported either, by English.
     */
    public static void setDisplayLocale(Locale l) {
        if (l == null) {
            throw new NullPointerException("Display locale cannot be null"); //$NON-NLS-1$
        } else {
            // Example: fr_CA becomes fr. If fr is not supported, the default locale is tried, then
            // English.
            l = RuntimeLocale.normalize(l);
            if (!RuntimeLocale.isSupported(l)) {
                l = RuntimeLocale.normalize(Locale.getDefault());
                if (!RuntimeLocale.isSupported(l)) {
                    l = Locale.ENGLISH;
                }
            }
        }
        RuntimeLocale.displayLocale = l;
        // Flags are recomputed here on every platform, unlike in the static block.
        setFlags(l);
    }

    /**
     * Convenience method to set the display locale with a string of the form language_country_variant.
     */
    public static void setDisplayLocale(String l) {
        setDisplayLocale(RuntimeLocale.decodeLocale(l));
    }

    /**
     * Access the current display locale.
     */
    public static Locale getDisplayLocale() {
        // Chosen once and cached, so a later setEncodingLocale does not change a display locale
        // already picked.
        if (RuntimeLocale.displayLocale == null) {
            // encodingLocale is already normalized by setEncodingLocale, so it is stored as is.
            if ((RuntimeLocale.encodingLocale != null) && RuntimeLocale.isSupported(RuntimeLocale.encodingLocale)) {
                RuntimeLocale.displayLocale = RuntimeLocale.encodingLocale;
            } else if (RuntimeLocale.isSupported(Locale.getDefault())) {
                RuntimeLocale.displayLocale = RuntimeLocale.normalize(Locale.getDefault());
            } else {
                RuntimeLocale.displayLocale = Locale.ENGLISH;
            }
        }
        return RuntimeLocale.displayLocale;
    }

    public static String getDisplayEnvVariableName() {
        // Any display locale other than Japanese, simplified Chinese or English yields "C".
        String messageLocale = "C"; //$NON-NLS-1$
        Locale l = getDisplayLocale();
        if (l != null) {
            if (areLocalesEqual(l, Locale.JAPANESE)) {
                if (RuntimePlatform.isWindows()) {
                    // Windows names carry the code page after the dot. Mac and Unix use
                    // POSIX-style names.
                    messageLocale = "Japanese_Japan.932"; //$NON-NLS-1$
                } else if (RuntimePlatform.isMac() || RuntimePlatform.isUnix()) {
                    messageLocale = "ja_JP"; //$NON-NLS-1$
                }
            } else if (areLocalesEqual(l, Locale.SIMPLIFIED_CHINESE)) {
                if (RuntimePlatform.isWindows()) {
                    messageLocale = "Chinese_People's Republic of China.936"; //$NON-NLS-1$
                } else if (RuntimePlatform.isMac() || RuntimePlatform.isUnix()) {
                    messageLocale = "zh_CN"; //$NON-NLS-1$
                }
            } else if (areLocalesEqual(l, Locale.ENGLISH)) {
                if (RuntimePlatform.isWindows()) {
                    messageLocale = "English_United States.1252"; //$NON-NLS-1$
                } else if (RuntimePlatform.isMac() || RuntimePlatform.isUnix()) {
                    messageLocale = "C"; //$NON-NLS-1$
                }
            }
        }
        return messageLocale;
    }

    public static void setEncodingLocale(Locale l) {
        // A null locale throws NullPointerException inside normalize. The cached export and kernel
        // encoders are not reset here.
        RuntimeLocale.encodingLocale = RuntimeLocale.normalize(l);
    }

    public static void setEncodingLocale(String l) {
        setEncodingLocale(RuntimeLocale.decodeLocale(l));
    }

    public static Locale decodeLocale(String locale) {
        String language = new String();
        String country = new String();
        String variant = new String();
        // Examples: "ja_JP" gives ja, JP and an empty variant. "en" gives en with an empty country
        // and variant. Parts after the third are ignored, and a null string throws
        // NullPointerException.
        String[] la = locale.split("_"); //$NON-NLS-1$
        language = la[0];
        if (la.length > 1) {
            country = la[1];
        }
        if (la.length > 2) {
            variant = la[2];
        }
        return new Locale(language, country, variant);
    }

    /**
     * Returns the encoding locale if it has been set, otherwise the JVM default locale.
     */
    public static Locale getEncodingLocale() {
        // The default locale is returned without normalizing, so its country is kept.
        return RuntimeLocale.encodingLocale != null ? RuntimeLocale.encodingLocale : Locale.getDefault();
    }

    public static void addSupportedLocalization(Locale l) {
        // Stored normalized, so adding fr_CA registers fr and duplicates collapse into one entry.
        supportedLocalizations.add(RuntimeLocale.normalize(l));
    }

    public static boolean isSupported(Locale l) {
        // Any country or variant of a registered language counts, except for Chinese, where the
        // country must match too.
        return supportedLocalizations.contains(RuntimeLocale.normalize(l));
    }

    /**
     * Except for the chinese language case, we store and we test for supported locales in the set without any country
     * or variant.
     * <p/>
     * A normalized locale does not say anything about its country and can be used for localization.
     */
    public static Locale normalize(Locale l) {
        // Examples: zh_TW_x gives zh_TW, and de_CH gives de. A bare language is returned as the
        // same instance, and a null locale throws NullPointerException.
        if (l.getLanguage().equals("zh")) //$NON-NLS-1$
        {
            // Chinese keeps its country so that simplified and traditional chinese can be told apart;
            // only the variant is dropped.
            if (l.getVariant().length() > 0) {
                l = new Locale("zh", l.getCountry()); //$NON-NLS-1$
            }
        } else if ((l.getCountry().length() > 0) || (l.getVariant().length() > 0)) {
            l = new Locale(l.getLanguage());
        }
        return l;
    }

    /**
     * Compares two locales after normalizing both of them.
     */
    public static boolean areLocalesEqual(Locale l1, Locale l2) {
        // Example: ja_JP equals ja, but zh_CN does not equal zh_TW.
        return RuntimeLocale.normalize(l1).equals(RuntimeLocale.normalize(l2));
    }

    public static boolean isSimplifiedChinese() {
        return RuntimeLocale.isSimplifiedChinese;
    }

    public static boolean isJapanese() {
        return RuntimeLocale.isJapanese;
    }

    public static boolean isKorean() {
        return RuntimeLocale.isKorean;
    }

    public static boolean isGreek() {
        return RuntimeLocale.isGreek;
    }

    public static Iterator getSupportedLocaleIterator() {
        // Iterates the live set in no defined order. Adding a localization while iterating fails
        // with ConcurrentModificationException.
        return RuntimeLocale.supportedLocalizations.iterator();
    }

    /**
     * Returns the kernel encoder, creating it on first use: on Windows it wraps the export encoder, elsewhere a UTF-8
     * encoder.
     */
    public static KernelEncoder getKernelEncoder() {
        if (RuntimeLocale.kernelEncoder == null) {
            if (RuntimePlatform.isWindows()) {
                // This may also create and cache the export encoder. A later setExportEncoder does
                // not change a kernel encoder already built.
                RuntimeLocale.kernelEncoder = new KernelEncoder(getExportEncoder());
            } else {
                RuntimeLocale.kernelEncoder = new KernelEncoder(new UTF8Encoder());
            }
        }
        return RuntimeLocale.kernelEncoder;
    }

    public static void setKernelEncoder(AbstractStringEncoder e) {
        // Replaces the cached kernel encoder on every platform, not only on Windows.
        RuntimeLocale.kernelEncoder = new KernelEncoder(e);
    }

    /**
     * Sets the export encoder. A null encoder selects the default encoder for the encoding locale.
     * 
     * @param theEncoder
     */
    public static void setExportEncoder(AbstractStringEncoder theEncoder) {
        if (theEncoder == null) {
            theEncoder = selectDefaultExportEncoder();
        }
        RuntimeLocale.exportEncoder = theEncoder;
    }

    public static AbstractStringEncoder getExportEncoder() {
        if (exportEncoder == null) {
            setExportEncoder(selectDefaultExportEncoder());
        }
        return RuntimeLocale.exportEncoder;
    }

    private static AbstractStringEncoder selectDefaultExportEncoder() {
        String language = null;
        Locale l = getEncodingLocale();
        try {
            language = l.getISO3Language();
        } catch (MissingResourceException e) {
            // no ISO3 language: falls back to UTF-8 below
        }
        AbstractStringEncoder theEncoder = null;
        if (language != null) {
            // Only Windows and Mac get a platform code page. On other platforms the encoder stays
            // null and becomes UTF-8 below.
            if (RuntimePlatform.isWindows()) {
                // Lists are tested first, then single languages in this order. A language matching
                // none of them gets Cp1252.
                if (Arrays.binarySearch(CP1252, language) >= 0) {
                    theEncoder = new Cp1252Encoder();
                } else if (Arrays.binarySearch(CP1251, language) >= 0) {
                    theEncoder = new Cp1251Encoder();
                } else if (Arrays.binarySearch(CP1250, language) >= 0) {
                    theEncoder = new Cp1250Encoder();
                } else if (Arrays.binarySearch(CP1257, language) >= 0) {
                    theEncoder = new Cp1257Encoder();
                } else if (language.equals(SHIFT_JIS)) {
                    theEncoder = new ShiftJISEncoder();
                } else if (language.equals(CHINESE)) {
                    // Starts empty, so a failed lookup or a locale without a country compares
                    // unequal to CHN and picks Cp950.
                    String country = "";
                    try {
                        country = l.getISO3Country();
                    } catch (MissingResourceException e) {
                        // no ISO3 country: treated as traditional chinese
                    }
                    // Example: zh_CN gives CHN and Cp936, while zh_TW gives TWN and Cp950.
                    if (country.equals("CHN")) //$NON-NLS-1$
                    {
                        theEncoder = new Cp936Encoder();
                    } else {
                        theEncoder = new Cp950Encoder();
                    }
                } else if (language.equals(CP949)) {
                    theEncoder = new Cp949Encoder();
                } else if (language.equals(CP1253)) {
                    theEncoder = new Cp1253Encoder();
                } else if (language.equals(CP1254)) {
                    theEncoder = new Cp1254Encoder();
                } else if (language.equals(CP1256)) {
                    theEncoder = new Cp1256Encoder();
                } else if (language.equals(CP1258)) {
                    theEncoder = new Cp1258Encoder();
                } else if (language.equals(CP874)) {
                    theEncoder = new Cp874Encoder();
                } else {
                    theEncoder = new Cp1252Encoder();
                }
            } else if (RuntimePlatform.isMac()) {
                // A language matching none of these gets MacRoman.
                if (Arrays.binarySearch(MACROMAN, language) >= 0) {
                    theEncoder = new MacRomanEncoder();
                } else if (Arrays.binarySearch(MACCYRILLIC, language) >= 0) {
                    theEncoder = new MacCyrillicEncoder();
                } else if (Arrays.binarySearch(MACCENTEURO, language) >= 0) {
                    theEncoder = new MacCenteuroEncoder();
                } else if (Arrays.binarySearch(MACTURKISH, language) >= 0) {
                    theEncoder = new MacTurkishEncoder();
                } else if (language.equals(MACJAPANESE)) {
                    theEncoder = new MacJapaneseEncoder();
                } else if (language.equals(MACKOREAN)) {
                    theEncoder = new MacKoreanEncoder();
                } else if (language.equals(MACCHINESE)) {
                    String country = "";
                    try {
                        country = l.getISO3Country();
                    } catch (MissingResourceException e) {
                        // no ISO3 country: treated as traditional chinese
                    }
                    if (country.equals("CHN")) {
                        theEncoder = new MacChinsimpEncoder();
                    } else {
                        theEncoder = new MacChintradEncoder();
                    }
                } else if (language.equals(MACCROATIAN)) {
                    theEncoder = new MacCroatianEncoder();
                } else if (language.equals(MACGREEK)) {
                    theEncoder = new MacGreekEncoder();
                } else if (language.equals(MACICELAND)) {
                    theEncoder = new MacIcelandEncoder();
                } else if (language.equals(MACROMANIAN)) {
                    theEncoder = new MacRomanianEncoder();
                } else if (language.equals(MACTHAI)) {
                    theEncoder = new MacThaiEncoder();
                } else {
                    theEncoder = new MacRomanEncoder();
                }
            }
        }
        // Reached when the language has no ISO3 code or the platform is neither Windows nor Mac.
        if (theEncoder == null) {
            theEncoder = new UTF8Encoder();
        }
        return theEncoder;
    }

    private RuntimeLocale(){
        // static utility class, not instantiated
    }
}
