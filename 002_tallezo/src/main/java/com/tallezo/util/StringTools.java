package com.tallezo.util;

import com.tallezo.util.encoder.AbstractStringEncoder;
import com.tallezo.util.encoder.Cp949Encoder;
import com.tallezo.util.encoder.UTF8Encoder;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class that provides various utility string manipulation tools.
 * 
 */
public class StringTools {

    /**
     * Created on first use and then shared by cp949Encode and cp949Decode, unlike the UTF-8 and
     * Shift-JIS paths, which build a new encoder per call.
     */
    private static Cp949Encoder cp949Encoder = null;
    private static Cp949Encoder getCP949Encoder() {
        if (cp949Encoder == null) {
            cp949Encoder = new Cp949Encoder();
        }
        return cp949Encoder;
    }
    
    /**
     * Built on the first call to isWordDelimiter and indexed by char value; it only covers chars 0
     * to LATIN_UNICODE_LIMIT - 1.
     */
    private static boolean delimiterTable[] = null;

    public final static int TOO_LONG_TO_PASTE = 5000;
    public final static int MAX_LINE_LENGTH = 80;
    /**
     * Each 80-character chunk gains a two-character "\\\n" break, which is 2/80 = 2.5% growth. For
     * a 10000-character input the initial capacity is 1 + 10250 = 10251.
     */
    private final static float BUFFER_EXPANSION_FACTOR = 1.025f;

    /**
     * Given a string longer than 5000 characters, wraps lines into chunks of at most 80
     * characters, ending each inserted line break with a backslash.
     */
    public static String convertLongInput(String input) {
        // Null input, or input of at most TOO_LONG_TO_PASTE characters, is returned unchanged.
        String r = input;

        if (r != null && r.length() > TOO_LONG_TO_PASTE) {
            int pos = 0;
            StringBuffer buffy = new StringBuffer(1+(int)(r.length() * BUFFER_EXPANSION_FACTOR));
            boolean atEnd = false;
            boolean wasNewlineFound = true;

            while (pos < r.length()) {
                // Once indexOf has returned -1 there is no newline left after pos, so later passes
                // skip the search.
                int firstNewline = wasNewlineFound ? r.indexOf('\n', pos) : -1;
                if (firstNewline == -1) {
                    wasNewlineFound = false;
                }

                // The break point is the next newline when one is found within MAX_LINE_LENGTH
                // characters, otherwise MAX_LINE_LENGTH characters ahead.
                int nextNewlineInsertPos = (firstNewline >= 0 && (firstNewline - pos) <= MAX_LINE_LENGTH)
                    ? firstNewline : pos + MAX_LINE_LENGTH;

                // Clamped to the last index. atEnd suppresses the break after the final chunk.
                if (nextNewlineInsertPos >= r.length()-1) {
                    nextNewlineInsertPos = r.length()-1;
                    atEnd = true;
                }
                // Splits when no newline remains and more than 80 characters are left, or when the
                // next newline is more than 80 characters away.
                if ((firstNewline == -1) && ((r.length() - pos) > MAX_LINE_LENGTH)
                    || (firstNewline - pos) > MAX_LINE_LENGTH) {
                    //
                    // We couldn't find a newline within the
                    // maximum length, so break the line here,
                    // inserting a '\' and '\n'
                    //
                    buffy.append(r.substring(pos, nextNewlineInsertPos));
                    // When atEnd is set here, the chunk stops one short of the last character. The
                    // next pass appends that character through the else branch.
                    if (!atEnd) {
                        buffy.append("\\\n");
                    }

                    // The character at the break point begins the next chunk, so nothing is
                    // dropped.
                    pos = nextNewlineInsertPos;

                    continue;
                }
                else {
                    if (buffy != null) {
                        // The + 1 keeps the newline (or the final character) in this chunk.
                        buffy.append(r.substring(pos, nextNewlineInsertPos + 1));
                        pos = nextNewlineInsertPos + 1;
                    }
                }
            }

            if (buffy != null) {
                r = buffy.toString();
            }
        }

        return r;
    }

    /**
     * Transforms a string with the specified find pattern replaced with
     * the provided replace pattern.
     * 
     * @param source - String to search.
     * @param findPattern - Pattern to find.
     * @param replacePattern - Pattern to replace.
     */
    public static String replace(String source, String findPattern, String replacePattern) {
        StringBuffer buffer = new StringBuffer();
        int index = 0, offset = 0;
        // The pattern is matched literally, not as a regex. Scanning resumes after each match, so
        // matches never overlap and inserted text is not searched again; for example,
        // replace("aaa", "aa", "b") gives "ba".
        while ((index = source.indexOf(findPattern, offset)) >= 0) {
            buffer.append(source.substring(offset, index));
            buffer.append(replacePattern);
            offset = index + findPattern.length();
        }
        buffer.append(source.substring(offset)); 
        return buffer.toString();
    }

    /**
     * Replaces windows backslashes with two backslashes.
     * Should only be used when generating maple code.
     * @param s String to perform backslash replacements on.
     * @return The new string
     */
    public static String escapeWindowsBackslashes(String s) {
        // Only on Windows; on other platforms s is returned unchanged. For example, C:\a becomes
        // C:\\a.
        if (RuntimePlatform.isWindows()) {
            if (s != null) {
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < s.length(); i++) {
                    if (s.charAt(i) == '\\') {
                        buffer.append("\\\\");
                    } else {
                        buffer.append(s.charAt(i));
                    }
                }
                s = buffer.toString();
            }
            
        }
        return s;
    }

    /**
     * Loads the resource bundle with the given name, using the Japanese locale when
     * running in Japanese and the default locale otherwise.
     * 
     * @param resourceString - Name of the resource bundle.
     * @return The resource bundle, or null if the name is null.
     */
    public static ResourceBundle getResourceBundle(String resourceString) throws MissingResourceException {
        ResourceBundle resourceBundle = null;

        if (resourceString != null) {
            // ResourceBundle.getBundle throws MissingResourceException when no bundle of that name
            // exists.
            resourceBundle = ResourceBundle.getBundle(resourceString,
                                                      RuntimeLocale.isJapanese() ? Locale.JAPAN : Locale.getDefault());
        }

        return resourceBundle;
    }


    /**
     * Maps a generic component name based on the provided resource
     * bundle, and parses a tilde into a mnemonic, if present.
     */
    public static String mapComponentName(String name, ResourceBundle b, int[] mnemonicIndexReference) {
        String reply = name;

        if (reply != null) {
            if (b != null) {
                String translation = null;
                try {
                    // A missing key, or a value that is not a String, throws here. Either case
                    // keeps the untranslated name.
                    translation = b.getString(reply);
                }
                catch (Throwable e) {} // fall through to default
                if (translation != null)
                    reply = translation;
            }
            
            // The index is taken before the tilde is removed, so it becomes the position of the
            // mnemonic character in the result. For example, "Sa~ve" gives "Save" with index 2,
            // which is 'v'.
            int index = reply.indexOf('~');
            if (index >= 0) {
                reply = removeTilde(reply);
            }

            if (mnemonicIndexReference != null) {
                // Only element 0 is written: -1 when there is no tilde, and always -1 on the Mac.
                // With a null name the array is left untouched.
                mnemonicIndexReference[0] = RuntimePlatform.isMac() ? -1 : index;
            }
        }

        return reply;
    }

    /**
     * Finds the string from the supplied resource file matchin the
     * supplied name. If the name is not found the defaults name will
     * be returned.
     *
     * @param name Name of localizable string to map.
     * @param b Resource bundle to search for localized string.
     *
     * @return Localized string or default.
     */
    public static String mapString(String name, ResourceBundle b) {
        return mapString(name, b, true);
    }

    public static String mapString(String name, ResourceBundle b, boolean assignDefault) {
        // With assignDefault false, a missing translation yields null instead of the key itself.
        String reply = ((assignDefault == true) ? name : null);

        if ((name != null) && (b != null)) {
            try {
                String translation = b.getString(name);
                if (translation != null) {
                    reply = translation;
                }
            }
            catch (Throwable e) {
            } // fall through to default
        } 

        return reply;
    }

    public static String mapString(String name, String arg, ResourceBundle b) {
        String reply = StringTools.mapString(name, b);
        // the argument is inserted literally, not as a regex replacement
        reply = reply.replaceAll("%1", Matcher.quoteReplacement(String.valueOf(arg)));
        return reply;
    }


    public static String mapString(String name, String[] arg, ResourceBundle b) {
        String reply = StringTools.mapString(name, b);
        Matcher m = Pattern.compile("%(\\d+)").matcher(reply);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement = m.group();
            for (int i = 0; i < arg.length; i++) {
                // Labels are 1-based while arg is 0-based, so arg[0] fills every "%1".
                String replaceLabel = new StringBuilder("%").append(i+1).toString();
                if (replaceLabel.equals(m.group())) {
                    replacement = String.valueOf(arg[i]);
                }
            }
            // quoteReplacement makes '$' and '\' in each argument appear literally.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        reply = sb.toString();

        return reply;
    }

    public static String[] mapStringArray(String[] array, ResourceBundle b) {
        String[] r = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            // Keys with no translation keep their original text. The result has the same length as
            // array.
            r[i] = StringTools.mapString(array[i], b);
        }

        return r;
    }

    /**
     * Removes tilde (~) from the menu name and parses out the key to
     * use as the mnemonic.
     * <br>
     * Special handling for the (~c) case occurs for the Mac.
     *
     * @param input String to find tilde.
     * @return Mapped string with any '~' characters removed or the original string if not present.
     */
    public static String removeTilde(String input) {
        String mappedName = input;
        int tilde = input.indexOf('~');
        if (tilde >= 0) {
            // The tilde is searched for only once, in the original input.
            if (RuntimePlatform.isMac()) {
                // On Mac, "(~c)" is the convention for when you want to display
                // command-c after a string...
                if (tilde > 0 && input.charAt(tilde-1) == '(' &&
                    input.charAt(tilde+2) == ')') {
                    // This removes every "(~x)" group in the string, not only the one found above.
                    // For example, "Copy (~C)" becomes "Copy ".
                    input = input.replaceAll("\\(~.\\)", "");
                }
            }

            // Every tilde is removed, but mapComponentName reports only the first one's index.
            mappedName = input.replaceAll("~", "");
        }

        return mappedName;
    }

    /* Unicode ranges used for CJK character classification */

    public final static char[] HIRAGANA = new char[] {('\u3040'), ('\u309f')};
    /**
     * Each array is an inclusive {low, high} pair, as inArrayRange expects.
     */
    public final static char[] KATAKANA = new char[] {('\u30a0'), ('\u30ff')};
    public final static char[] KATAKANA_EXT = new char[] {('\u31f0'), ('\u31ff')};
    public final static char[] HANGUL1 = new char[] {('\u3130'), ('\u318f')};
    public final static char[] HANGUL2 = new char[] {('\uac00'), ('\ud7af')}; 
    public final static char[] CJK1 = new char[] {('\u3000'), ('\u303f')};
    public final static char[] CJK2 = new char[] {('\u3200'), ('\u4dbf')};
    public final static char[] CJK3 = new char[] {('\u4e00'), ('\u9faf')};
    public final static char[] CJK4 = new char[] {('\ufe30'), ('\ufe4f')};
    public final static char[] CJK5 = new char[] {('\uff00'), ('\uffef')};
    /**
     * These ranges lie above U+FFFF, so they are ints and cannot be held in a single char.
     */
    public final static int[] CJK6 = new int[] {0x00020000, 0x0002a6df};
    public final static int[] CJK7 = new int[] {0x0002f800, 0x0002fa1f};

    public final static char DOUBLE_RIGHT_ANGLE_BRACKET = '\u300b';
    public final static char DOUBLE_LEFT_ANGLE_BRACKET = '\u300a';

    /**
     * The delimiter table covers chars 0 through 638.
     */
    private final static int LATIN_UNICODE_LIMIT = 639;
    private final static int DELIMITER_TABLE_SIZE = LATIN_UNICODE_LIMIT;
    private final static int LATIN_1_DELIMITER_LOW = 128;
    private final static int LATIN_1_DELIMITER_HIGH = 191;
    private final static char LATIN_1_EXPLICIT_TIMES = '\u00d7'; // the character *times*, not used for multiplication
    private final static char LATIN_1_INLINE_DIVIDE = '\u00f7'; 
    private final static int LATIN_EXT_B_DELIMITER_LOW = 448;
    private final static int LATIN_EXT_B_DELIMITER_HIGH = 451;

    /**
     * Times and divide are delimiters even though they sit among the Latin-1 letters 192 to 255,
     * which stay non-delimiters.
     */
    private final static char DELIMITERS[] = new char[] { '.', ',', '?', '!', '\"', '\'', '(', ')', ';', ':', '{', '}', '[', ']', '<', '>', '@', '#', '$', '%', '^', '&', '*', '+', '~', '`', '\\', '/', '|', LATIN_1_EXPLICIT_TIMES, LATIN_1_INLINE_DIVIDE };

    /**
     * Returns true if the char is a white or block-delimiting character
     * for lexing.
     */
    public static boolean isWordDelimiter(char ch) {
        // Two first calls running at once each build an identical table, so the only cost is
        // repeated work.
        if (StringTools.delimiterTable == null) {
            boolean r[] = new boolean[DELIMITER_TABLE_SIZE];
            int i = 0;

            // Control characters and space are delimiters,
            // everything else starts out as a non-delimiter

            for (i = 0; i <= ' '; i++) {
                r[i] = true;
            }
            for (i = '!'; i < LATIN_UNICODE_LIMIT; i++) {
                r[i] = false;
            }
            for (i = 0; i < DELIMITERS.length; i++) {
                r[(int) DELIMITERS[i]] = true;
            }
            
            // The whole block U+0080 to U+00BF counts as delimiters.
            for (i = LATIN_1_DELIMITER_LOW; i <= LATIN_1_DELIMITER_HIGH; i++) {
                r[i] = true;
            }

            // U+01C0 to U+01C3 are delimiters.
            for (i = LATIN_EXT_B_DELIMITER_LOW; i <= LATIN_EXT_B_DELIMITER_HIGH; i++) {
                r[i] = true;
            }
            
            StringTools.delimiterTable = r;
        }

        // Every char at or above 639, including all CJK, is a non-delimiter.
        return (ch < LATIN_UNICODE_LIMIT) ? StringTools.delimiterTable[ch] : false;
    }

    /**
     * Takes a <code>String</code> and converts it to UTF8 encoding
     * 
     * @param source The <code>String</code> to convert
     * @param useXmlEncoding Whether or not to encode the result of
     * encoding for XML (for use in java, set this to false).
     * @return A new String containing the UTF8 Encoding.
     */
    public static String UTF8Encode(String source, boolean useXmlEncoding) {
        UTF8Encoder encoder = new UTF8Encoder();
        String result = encoder.fromUnicode(source);
         
        // For convienience of the caller, we will also (possibly)
        // perform the XML encoding here as well as the Unicode
        // conversion.
        if(useXmlEncoding) {
            // XML encoding is applied after the Unicode conversion; UTF8Decode undoes the two
            // steps in reverse order.
            result = AbstractStringEncoder.xmlEncode(result);
        }
        
        return result;
    }
    
    /**
     * Takes a UTF8 encoded <code>String</code> and converts it to Unicode.
     * This method calls <code>UTF8Decode(source, true)</code>.
     * 
     * @param source The UTF8 <code>String</code> to convert.
     * @return The new Unicode <code>String</code>.
     */
    public static String UTF8Decode(String source) {
        // Assumes the input is XML-encoded.
        return UTF8Decode(source, true);
    }

    /**
     * Takes a UTF8 encoded <code>String</code> and converts it to Unicode.
     * 
     * @param source The <code>String</code> to convert
     * @param isXmlEncoded Whether or not the string is
     * XML encoded.  Set to true if the string must first be
     * decoded for XML.
     * @return A new Unicode String.
     */
    public static String UTF8Decode(String source, boolean isXmlEncoded) {
        UTF8Encoder decoder = new UTF8Encoder();
        // The XML decoding must come first, the reverse of the order used when encoding.
        String result = isXmlEncoded ? AbstractStringEncoder.xmlDecode(source) : source;
        result = decoder.toUnicode(result);
        return result;
    }
    
    /**
     * Determines if a given CJK character is (or should be) displayed
     * in the Japanese hiragana or katakana style. This method is
     * needed to correctly determine if a character should be
     * displayed by the Japanese or Chinese Minsamu fonts as half- or
     * full-width characters.
     * 
     * @param c CJK character
     * @return True if character should be displayed HW or FW in
     * Japanese style, false otherwise.
     */
    public static boolean isJapaneseHiraganaOrKatakana(char c) {
        if (inArrayRange(StringTools.HIRAGANA, c)) {
            return true;
        }
        if (inArrayRange(StringTools.KATAKANA, c)) {
            return true;
        }
        if (inArrayRange(StringTools.KATAKANA_EXT, c)) {
            return true;
        }

        return false;
    }
        
    /**
     * Determines if a given CJK character is (or should be) displayed
     * in the Korean hangul style. This method is
     * needed to correctly determine if a character should be
     * displayed by the Korean Batang fonts as half- or
     * full-width characters.
     * 
     * @param c CJK character
     * @return True if character should be displayed HW or FW in
     * Korean style, false otherwise.
     */
    public static boolean isKoreanHangul(char c) {
        // test for CJK characters that are normally displayed in
        // Hangul style:
        if (inArrayRange(StringTools.HANGUL1, c)) {
            return true;
        }
        if (inArrayRange(StringTools.HANGUL2, c)) {
            return true;
        }
        
        return false;
    }

    /**
     * Determines if a given CJK character is one used in Chinese,
     * Japanese, and Korean. This method is needed to correctly
     * determine if a character should be displayed by the Japanese or
     * Chinese Minsamu fonts as half- or full-width characters.
     * 
     * @param c CJK character
     * @return True if character is CJK character, false otherwise.
     */
    public static boolean isSharedCJKIdeograph(char c) {
        boolean ret = false;
        // test the shared CJK ranges, excluding the
        // double angle brackets
        if (c >= StringTools.CJK1[0]) {
            // The two double angle brackets fall inside CJK1 but are not counted as ideographs.
            if (inArrayRange(StringTools.CJK1, c) && c != DOUBLE_LEFT_ANGLE_BRACKET && c != DOUBLE_RIGHT_ANGLE_BRACKET) {
                ret = true;
            } else if (inArrayRange(StringTools.CJK2, c)) {
                ret = true;
            } else if (inArrayRange(StringTools.CJK3, c)) {
                ret = true;
            } else if (inArrayRange(StringTools.CJK4, c)) {
                ret = true;
            } else if (inArrayRange(StringTools.CJK5, c)) {
                ret = true;
            } 
        }

        return ret;
    }

    /**
     * Determines whether this is a Japanese kana character,
     * a Korean hangul character, or a shared CJK character.
     * @param c
     * @return true if the character is some kind of Japanese, Korean or shared CJK character
     */
    public static boolean isCJKCharacter(char c) {
        if (isJapaneseHiraganaOrKatakana(c)) {
            return true;
        }
        if (isKoreanHangul(c)) {
            return true;
        }

        if (isSharedCJKIdeograph(c)) {
            return true;
        }

        return false;
    }

    private static boolean inArrayRange(char[] range, char c) {
        // Both ends are inclusive. range must be ordered {low, high}.
        if (range[0] <= c && c <= range[1]) {
            return true;
        }

        return false;
    }
    
    /**
     * Takes the <code>String</code> and converts it to CP949 encoding
     * 
     * @param source The <code>String</code> to convert
     * @param useXmlEncoding Whether or not to encode the result of
     * encoding for XML (for use in java, set this to false).
     * @return A new String containing the CP949 Encoding.
     */
    public static String cp949Encode(String source, boolean useXmlEncoding) {
        String result = StringTools.getCP949Encoder().fromUnicode(source);
        // The XML encoding wraps the CP949 output, so cp949Decode must XML-decode first.
        return useXmlEncoding ? AbstractStringEncoder.xmlEncode(result) : result;
    }
    
    /**
     * Takes a CP949 encoded <code>String</code> and converts it to Unicode
     * 
     * @param source The <code>String</code> to convert
     * @param isXmlEncoded Whether or not the string is
     * XML encoded.  Set to true if the string must first be
     * decoded for XML.
     * @return A new Unicode String.
     */
    public static String cp949Decode(String source, boolean isXmlEncoded) {
        String result = isXmlEncoded ? AbstractStringEncoder.xmlDecode(source) : source;
        return StringTools.getCP949Encoder().toUnicode(result);
    }

    /**
     * Reading these triggers StringToolsJapanese's static initializer, so the alternate names
     * already reflect the platform.
     */
    public static String MS_MINCHO_ENGLISH = StringToolsJapanese.MINCHO_FONT_NAME;
    public static String MS_MINCHO_JAPANESE = StringToolsJapanese.MINCHO_ALTERNATE_NAME;
    public static String MS_PMINCHO_ENGLISH = StringToolsJapanese.PMINCHO_FONT_NAME;
    public static String MS_PMINCHO_JAPANESE = StringToolsJapanese.PMINCHO_ALTERNATE_NAME;
    public static String MS_GOTHIC_ENGLISH = StringToolsJapanese.GOTHIC_FONT_NAME;
    public static String MS_GOTHIC_JAPANESE = StringToolsJapanese.GOTHIC_ALTERNATE_NAME;
    public static String MS_PGOTHIC_ENGLISH = StringToolsJapanese.PGOTHIC_FONT_NAME;
    public static String MS_PGOTHIC_JAPANESE = StringToolsJapanese.PGOTHIC_ALTERNATE_NAME;

    public static final String JAPANESE_UI_FONT_NAME = FontTools.JAPANESE_UI_FONT_NAME;
    public static final String JAPANESE_CONTENT_FONT_NAME = FontTools.JAPANESE_CONTENT_FONT_NAME;

    public static boolean isJapaneseText(String text) {
        return StringToolsJapanese.isJapaneseText(text);
    }

    public static boolean isJapaneseFont(String fontName) {
        // Defaults to treating the name as Shift-JIS encoded, decoding it before testing.
        return StringToolsJapanese.isJapaneseFont(fontName, true);
    }

    public static boolean isJapaneseFont(String fontName, boolean isOctal) {
        return StringToolsJapanese.isJapaneseFont(fontName, isOctal);
    }

    public static String shiftJISEncode(String source, boolean useXmlEncoding) {
        return StringToolsJapanese.shiftJISEncode(source, useXmlEncoding); 
    }

    public static String shiftJISDecode(String source) {
        return StringToolsJapanese.shiftJISDecode(source);
    }
}
