package com.tallezo.util.encoder;

/**
 * Converts between Unicode and ASCII text in which each non-ASCII character is written as "&#NNN;"
 * in decimal.
 */
public class UnicodeEscapeEncoder extends AbstractStringEncoder
{

    /**
     * Start of an HTML-esque entity escape sequence
     */
    private static final String ESCAPE_SEQUENCE_START = "&#";

    /**
     * End of an HTML-esque entity escape sequence
     */
    private static final String ESCAPE_SEQUENCE_END = ";";

    /**
     * Maximum length of HTML-esque entity escape sequences used by this encoder
     */
    private static final int ESCAPE_SEQUENCE_MAXLEN = 10;

    /**
     * Constructor.
     */
    public UnicodeEscapeEncoder()
    {
        super( null );
    }

     /**
      * Convert a string which may contain HTML-style escape sequences
      * into that string with any such characters mapped back into Unicode.
      * The input and output strings are both assumed to be Unicode.
      *
      * @param encodedString - input string for the conversion.
      * @return the string with escaped HTML entities replaced with their
      * corresponding Unicode characters.
      */
    public static String convertEscapeSequenceToUnicode(String encodedString)
    {
        return convertEscapeSequenceToUnicode(encodedString, true);
    }

    /**
     * Convert a string which may contain HTML-style escape sequences
     * into that string with any such characters mapped back into Unicode.
     * The input and output strings are both assumed to be Unicode.
     *
     * @param encodedString - input string for the conversion.
     * @param stripBackquotes if true then all backquotes (`) are removed
     * when at least one escape sequence was converted.
     *
     * @return the string with escaped HTML entities replaced with their
     * corresponding Unicode characters.
     */
    public static String convertEscapeSequenceToUnicode(String encodedString, boolean stripBackquotes)
    {
        if (encodedString != null && encodedString.length() > 0)
        {
            StringBuffer buffy = new StringBuffer();
            int start = 0;
            boolean foundUnicodeChar = false;
            int current = encodedString.indexOf(ESCAPE_SEQUENCE_START);
            int escapeEnd = encodedString.indexOf(ESCAPE_SEQUENCE_END, current);
            // An "&#" with no later ';' ends the loop, and the rest of the string is copied
            // unchanged.
            while (current >= 0 && escapeEnd >= 0)
            {
                if (escapeEnd-current < ESCAPE_SEQUENCE_MAXLEN)
                {
                    String number = encodedString.substring(current + ESCAPE_SEQUENCE_START.length(), escapeEnd);
                    try
                    {
                        // parseInt accepts a sign, and the cast keeps the low 16 bits. "&#65601;"
                        // gives 'A' (65601 − 65536 = 65), and "&#-1;" gives U+FFFF.
                        int c = Integer.parseInt(number);
                        buffy.append(encodedString.substring(start, current));
                        buffy.append((char)c);
                        foundUnicodeChar = true;
                    }
                    catch (NumberFormatException e)
                    {
                        // A sequence that isn't numeric is copied through verbatim, including its
                        // ';'.
                        buffy.append(encodedString.substring(start, escapeEnd+1));
                    }
                }
                else
                {
                    buffy.append(encodedString.substring(start, escapeEnd+1));
                }

                start = escapeEnd+1;
                // Searching from the ';' is enough, because a ';' can't start "&#".
                current = encodedString.indexOf(ESCAPE_SEQUENCE_START, escapeEnd);
                escapeEnd = encodedString.indexOf(ESCAPE_SEQUENCE_END, current);
            }
            buffy.append(encodedString.substring(start));
            encodedString = buffy.toString();

            // Remove each occurrence of the backquote (`).
            if (foundUnicodeChar && stripBackquotes)
            {
                // This strips every backquote in the string, not only those around converted
                // sequences.
                encodedString = encodedString.replaceAll("`", "");
            }
        }
        return encodedString;
    }

    /**
     * Convert a string which may contain Unicode characters into a string
     * with ASCII character sequences and HTML-style escape sequences for those
     * characters which cannot be encoded using the basic ASCII range.
     *
     * @param unicodeString - input string for the conversion.
     * @return the string with non-ASCII characters escaped.
     */
    public static String convertUnicodeToEscapeSequence(String unicodeString)
    {
        return convertUnicodeToEscapeSequence(unicodeString, true );
    }

    /**
     * Convert a string with Unicode characters into a string
     * with ASCII characters and HTML-style escape sequences for those
     * characters which cannot be encoded using the basic ASCII range.
     *
     * @param unicodeString - input string for the conversion.
     * @param addBackquotes when true, then use backquotes (`) to delimit
     * the parts of the string containing the non-ASCII characters.
     * @return the string with non-ASCII characters escaped.
     */
    public static String convertUnicodeToEscapeSequence(String unicodeString, boolean addBackquotes)
    {
        StringBuffer outerValue = new StringBuffer();

        if ( unicodeString == null || unicodeString.length() <= 0 )
            return outerValue.toString();

        // Same grouping as KernelEncoder.process. Starting from the first character's kind avoids
        // an empty first group.
        boolean inIdentifier = isPartOfIdentifier(unicodeString.charAt(0));
        // Are we inside a string??
        boolean inString = false;
        // Only double quotes and backslashes are tracked here. Backquotes and single quotes do not
        // affect the escaping decision.
        boolean escaped = false;

        // Process the string from left to right.
        for( int i = 0; i < unicodeString.length(); )
        {
            StringBuffer buffy = new StringBuffer();
            boolean needEscape = false;
            // Collect valid characters together and treat them as a group to decide
            // if they need to be quoted or not.
            for( ; i < unicodeString.length(); i++ )
            {
                // Get the current character.
                char c = unicodeString.charAt(i);

                if ( inIdentifier != isPartOfIdentifier(c) )
                {
                    // Flip the identifier marker and break out so that
                    // the outer loop can create a new buffer for
                    // the next item.
                    inIdentifier = !inIdentifier;
                    break;
                }

                if ( escaped )
                {
                    escaped = false;
                }
                else
                {
                    if ( c == '\\' )
                    {
                        escaped = true;
                    }
                    else if ( c == '"' )
                    {
                        inString = !inString;
                    }
                }

                if (c <= 0x7F)
                {
                    // A regular character
                    buffy.append(c);
                }
                else
                {
                    // Non-ASCII character, which must be escaped
                    buffy.append(ESCAPE_SEQUENCE_START);
                    buffy.append((int)c);
                    buffy.append(ESCAPE_SEQUENCE_END);

                    // The last non-ASCII character in the group decides whether the group gets
                    // backquotes.
                    needEscape = !inString;
                }
            }

            // No opening backquote is added if the output already ends with one. As a result,
            // "`é`" becomes "`&#233;`" rather than "``&#233;``".
            if (addBackquotes && needEscape &&
                (outerValue.length() < 1 || outerValue.charAt(outerValue.length()-1) != '`'))
            {
                // We are only surrounding the entire escaped exception with backquotes
                // if required.
                outerValue.append('`');
            }

            outerValue.append(buffy);

            if (addBackquotes && needEscape)
            {
                // i now points at the first character of the next group. A backquote there already
                // closes this group.
                if (i >= unicodeString.length() || unicodeString.charAt(i) != '`')
                {
                    // after closing the group, then add the needed backquote
                    // if required.
                    outerValue.append('`');
                }
            }
        }

        return outerValue.toString();
    }

    /**
     * Every character from 0x7F up counts as an identifier character.
     */
    private static boolean isPartOfIdentifier( char c )
    {
        boolean isId = true;
        if ( c < 0x7F )
        {
            isId = Character.isLetterOrDigit( c ) || c == '_';
        }

        return isId;
    }

    /**
     * Convert a string from the escape sequence format into Unicode.
     *
     * @param encodedString - input string for the conversion.
     * @return the equivalent string in the unicode character set.
     */
    @Override
    public String toUnicode( String encodedString )
    {
        // In the event that the input string contains at least one
        // escape sequence, then strip out any backquote characters.
        if (encodedString.indexOf(ESCAPE_SEQUENCE_START) >= 0 &&
            encodedString.indexOf(ESCAPE_SEQUENCE_END) >= 0)
        {
            encodedString = encodedString.replaceAll("`", "");
        }
        return encodedString;
    }

    /**
     * Convert a Java Unicode string into an HTML entity escape sequence.
     *
     * @param unicodeString - input string for the conversion.
     * @return the equivalent string in the escape sequence format.
     */
    @Override
    public String fromUnicode( String unicodeString )
    {
        return convertUnicodeToEscapeSequence(unicodeString);
    }

    @Override
    public int getType()
    {
        return AbstractStringEncoder.SINGLE_BYTE;
    }

    /**
     * Page names in the font file where the encodings are stored;
     * this encoding has none.
     *
     * @return the page names for this encoding
     */
    @Override
    protected String[] getPageRefs ()
    {
        return null;
    }
}
