package com.tallezo.util.encoder;

import com.tallezo.util.WmiMathEntityNameMapper;

/**
 * Wraps another encoder and adds or removes backquotes around groups of non-ASCII characters that
 * sit outside quotes, double-quoted strings, or single-quoted strings. Strings that start with an
 * XML prefix get no backquote handling.
 */
public class KernelEncoder extends AbstractStringEncoder
{

    /**
     * Debugging flag for the encoder.
     */
    private static final boolean DEBUG_ENCODER = false;

    /**
     * Strings starting with one of the XML prefixes will not have the
     * backquotes in them stripped, and quote characters in them are not tracked.
     */
    private static final String[] XML_PREFIXES = {"<?xml", "<application_communications", "\"<application_communications" };

    /**
     * Underlying encoder.
     */
    private AbstractStringEncoder encoder = null;

    /**
     * Constructor.
     */
    public KernelEncoder( AbstractStringEncoder encoder )
    {
        // No encoding name is passed up; all character conversion goes through the wrapped
        // encoder.
        super( null );
        this.encoder = encoder;
    }

    /**
     * Load conversion information, if necessary.
     */
    @Override
    protected void initialize()
    {
    }


    /**
     * Convert a string from the underlying encoding into the character set used
     * (internally to java) for representing Unicode -- UTF-16, removing backquotes.
     *
     * @param encodedString - input string for the conversion.
     * @return the equivalent string in the unicode character set.
     */
    @Override
    public String toUnicode(String encodedString)
    {
        return toUnicode(encodedString, true);
    }

    /**
     * Convert a string from Unicode (UTF-16) to the underlying encoding,
     * adding backquotes where needed.
     *
     * @param unicodeString - input string for the conversion.
     * @return the equivalent string in the encoding's character set.
     */
    @Override
    public String fromUnicode(String unicodeString)
    {
        return fromUnicode(unicodeString, true);
    }

    /**
     * Convert a string from the underlying encoding into the character set used
     * (internally to java) for representing Unicode -- UTF-16.
     *
     * @param encodedString - input string for the conversion.
     * @param removeBackquotes true if we should remove backquotes, false if the backquotes should be preserved.
     * @return the equivalent string in the unicode character set.
     */
    public String toUnicode(String encodedString, boolean removeBackquotes)
    {
        String before = encodedString;
        // The true addBackquotes flag lets process add backquotes on this path too. Any change,
        // whether from decoding or from added backquotes, makes the string differ and triggers the
        // strip below.
        String after = process(encodedString, true, true);

        // If the conversion changed the string, the backquotes are removed
        // unless the string is XML.
        if ( removeBackquotes && !isXML(after) && !before.equals(after))
        {
            // This removes every backquote in the result, including ones already in the input. An
            // unchanged input keeps its backquotes, so "`abc`" is returned as is.
            after = after.replaceAll("`", "");
        }

        return after;
    }

    /**
     * Convert a string from UTF-16 into the underlying encoding.
     *
     * @param unicodeString - input string for the conversion.
     * @param addBackquotes true if we should add backquotes, false if backquotes should be ignored
     * @return the equivalent string in the encoding's character set.
     */
    public String fromUnicode(String unicodeString, boolean addBackquotes)
    {
        return process(unicodeString, false, addBackquotes);
    }

    /**
     * Encodes all of the characters in a string using the underlying character encoding.
     * This constructs an output string in a way where the characters which cannot be
     * encoded using the underlying character encoding is kept in terms of unicode values.
     */
    private void encodeAndAppendString(StringBuffer source, StringBuffer dest)
    {
        for (int i=0; i < source.length(); ++i)
        {
            encodeAndAppendCharacter(source.charAt(i), dest);
        }
    }

    /**
     * Appends a character to the buffer. Non-ASCII characters are written as a math
     * entity name if one exists, otherwise with the underlying encoder if it can encode
     * them, otherwise as an HTML entity escape sequence with the character's numeric value.
     */
    private void encodeAndAppendCharacter(char character, StringBuffer sb)
    {
        // Characters up to 0x7F pass through. Above that, a math entity name is tried first, then
        // the wrapped encoder, then a numeric escape. A character with value 300 that has no name
        // and can't be encoded becomes "&#300;".
        if (character > 0x7F)
        {
            boolean appended = false;

            if (WmiMathEntityNameMapper.isMathEntity(character))
            {
                appended = appendEntityNameIfExists(character, sb);
            }

            if (!appended)
            {
                if (canEncodeCharacter(character))
                {
                    // Only reached from process when the wrapped encoder is non-null.
                    sb.append(this.encoder.fromUnicode(Character.toString(character)));
                }
                else
                {
                    sb.append("&#");
                    sb.append((int)character);
                    sb.append(";");
                }
            }
        }
        else
        {
            sb.append(character);
        }
    }

    /**
     * Determines whether a 'well known' mathematical unicode entity maps to an HTML entity escape sequence
     * and if so adds the sequence to the given StringBuffer and returns true; otherwise, returns false.
     */
    private boolean appendEntityNameIfExists(char character, StringBuffer buffy)
    {
        boolean exists = false;

        String name = WmiMathEntityNameMapper.getEntityName(character);
        if (name != null)
        {
            buffy.append("&");
            buffy.append(name);
            buffy.append(";");
            exists = true;
        }

        return exists;
    }

    /**
     * Returns true if the underlying encoding can correctly encode the given Unicode
     * character, false otherwise.
     */
    @Override
    public boolean canEncodeCharacter(char unicodeChar)
    {
        // The wrapped encoder must be non-null here and in canEncodeUpTo, or a
        // NullPointerException is thrown.
        return this.encoder.canEncodeCharacter(unicodeChar);
    }

    /**
     * Determine how many characters of the input string can be correctly encoded using the
     * underlying character set, as reported by the underlying encoder.
     */
    @Override
    public int canEncodeUpTo(String unicodeString)
    {
        return this.encoder.canEncodeUpTo(unicodeString);
    }


    /**
     * Null or empty input is not XML. Prefixes must match case-sensitively at index 0, with no
     * leading whitespace allowed.
     */
    private boolean isXML( String string )
    {
        boolean isXML = false;
        if ( string == null || string.length() <= 0 )
            return isXML;


        for( int i = 0; i < XML_PREFIXES.length; i++ )
        {
            if (string.startsWith(XML_PREFIXES[i]))
            {
                isXML = true;
                break;
            }
        }
        return isXML;
    }


    /**
     * Splits the string into alternating groups of identifier and non-identifier characters,
     * tracking quote state as it goes. Each group that needs it is wrapped in a pair of
     * backquotes. Null or empty input gives "". When toUnicode is true, the input is decoded first
     * and nothing is re-encoded.
     */
    private String process(String string, boolean toUnicode, boolean addBackquotes)
    {
        StringBuffer outerValue = new StringBuffer();

        if ( string == null || string.length() <= 0 )
            return outerValue.toString();

        if (toUnicode)
        {
            if (this.encoder != null)
            {
                // Order matters: the wrapped encoding is decoded before "&#NNN;" sequences.
                // Backquotes are kept here so that toUnicode(String, boolean) can decide whether
                // to strip them.
                string = this.encoder.toUnicode(string);
            }
            string = UnicodeEscapeEncoder.convertEscapeSequenceToUnicode(string, false);
        }

        // Starting with the first character's kind means the first pass of the loop never yields
        // an empty group.
        boolean inIdentifier = isPartOfIdentifier(string.charAt(0));
        // XML is detected on the decoded string. Inside XML, quotes are not tracked and no
        // backquotes are added.
        boolean isXML = isXML( string );
        // Are we inside a string??
        boolean inString = false;
        // Are we inside a backquoted string? 
        boolean inBackQuote = false;
        // Are we inside a single quoted string? 
        boolean inSingleQuote = false;
        // Quote and escape state carry across groups; only the group buffer is reset.
        boolean escaped = false;

        // Process the string from left to right.
        for( int i = 0; i < string.length(); )
        {
            StringBuffer buffy = new StringBuffer();
            boolean needBackQuote = false;
            // Collect valid characters together and treat them as a group to decide
            // if they need to be quoted or not.
            for( ; i < string.length(); i++ )
            {
                // Get the current character.
                char c = string.charAt(i);

                // What type of character is represented by 'c'?  We don't
                // care if it is a character (letter) or a digit, as long as it
                // is part of a valid identifier we keep going.
                if ( inIdentifier != isPartOfIdentifier( c ) )
                {
                    // Flip the identifier marker and break out so that
                    // the outer loop can create a new buffer for
                    // the next item.
                    inIdentifier = !inIdentifier;
                    // i is not advanced, so this character becomes the first character of the next
                    // group.
                    break;
                }

                // The character following a backslash is not treated as a quote.
                if ( escaped )
                {
                    // The character after a backslash never toggles any quote state, even if it is
                    // a backslash itself.
                    escaped = false;
                }
                else if ( !isXML )
                {
                    if ( c == '\\' )
                    {
                        escaped = true;
                    }
                    else if ( c == '"' && !inBackQuote && !inSingleQuote )
                    {
                        inString = !inString;
                    }
                    else if ( c == '`' && !inString && !inSingleQuote )
                    {
                        inBackQuote = !inBackQuote;
                    }
                    else if ( c == '\'' && !inString && !inBackQuote )
                    {
                        inSingleQuote = !inSingleQuote;
                    }
                }

                buffy.append(c);                

                if ( addBackquotes && c > 0x7F )
                {
                    // Reassigned for each non-ASCII character, so the last one in the group
                    // decides whether the group is backquoted.
                    needBackQuote = !isXML && !inString && !inBackQuote && !inSingleQuote;
                }
            }


            if ( needBackQuote )
            {
                // Open the group containing non-ASCII characters with a backquote.
                outerValue.append('`');
            }

            if (this.encoder != null)
            {
                // Only the fromUnicode path encodes here; the toUnicode path was already decoded
                // at the top.
                if (!toUnicode)
                {
                    // Encode the group with the underlying encoder; characters it
                    // cannot encode are written as entity escape sequences.
                    encodeAndAppendString(buffy, outerValue);
                }
                else
                {
                    outerValue.append(buffy);
                }
            }
            else
            {
                // No underlying encoder: append the group as is.
                outerValue.append(buffy);
            }
 
            if ( needBackQuote )
            {
                // Close the group with the matching backquote.
                outerValue.append('`');
            }

        }

        return outerValue.toString();
    }

    /**
     * Prints each character followed by its numeric value, for example "a(97) ".
     */
    private static void printAsInt(String s)
    {
        for(int i=0; i<s.length();i++)
        {
            System.out.print(s.charAt(i));
            System.out.print('(');
            System.out.print((int)s.charAt(i));
            System.out.print(") ");
        }
        System.out.println();
    }

    /**
     * Every character from 0x7F up counts as an identifier character. A non-ASCII character
     * therefore joins the letters, digits and underscores next to it into one group, and that
     * whole group is backquoted together.
     */
    private boolean isPartOfIdentifier( char c )
    {
        boolean isId = true;
        if ( c < 0x7F )
        {
            isId = Character.isLetterOrDigit( c ) || c == '_';
        }

        return isId;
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
