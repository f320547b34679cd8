package com.tallezo.util;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class converts Unicode characters to their corresponding entity names and vice versa.
 *
 * The process is as follows: we take in a string and pass through it taking in all escaped unicode chars:
 *
 * e.g. 
 *
 * "a &#8902; b &#1234;" 
 *
 * First we strip the leading "&#" and trailing ";", this leaves us with the decimal value: "8902". 
 * We then map this to the corresponding entity name, if there is one, and replace
 * the escape with "&name;".
 *
 * Escapes that do not have a corresponding entity are left unchanged.
 *
 */
public class WmiEntityConverter {

    private WmiEntityConverter() {
    }
    
    // The following is a static list for entities that must be
    // handled differently when output via maplets. See the methods
    // convertEntityNameToUnicode(String, boolean, boolean) and
    // convertEntityNameToEscapeSequence(String, boolean, boolean)
    private static ArrayList spaceEntities = new ArrayList();
    
    static {
        // For maplets, entities with these names are left unconverted. The lookup is
        // case-sensitive.
        spaceEntities.add("InvisibleTimes");
        spaceEntities.add("nbsp");
        spaceEntities.add("NonBreakingSpace");
    }
  
    /**
     * This method takes in an encoded string and converts the numeric
     * character escapes to their corresponding entity names.
     * @param encodedString the string to convert
     * @param stripBackquotes whether to strip backquotes or not.
                              Stripping is only done if a replacement was made.
     * @return a string with escape sequences converted to entity names.
     */
    public static String convertEscapeSequenceToEntityName(String encodedString, boolean stripBackquotes) {

        StringBuffer buffer = new StringBuffer(encodedString);
        boolean foundUnicodeChar = false;

        // Retrieve entity name by matching string with... &#123456;
        Pattern p = Pattern.compile("&#[0-9]+;");
        
        // Whole string.  This will get whittled away as we move through the
        // document.
        String matcherRange = buffer.toString();
        
        Matcher m = p.matcher(matcherRange);
        
        // Keep track of where we are in the document
        int lastStart = 0;
        
        // After each match the matcher restarts on the text that follows it. So start and end are
        // relative to matcherRange, and lastStart is where matcherRange begins within buffer.
        while (m.find()) {
            
            int start = m.start();  // This is the start in the subset of the string we're working with, not necessarily the start in the original string
            int end = m.end();
            String number = matcherRange.substring(start + 2, end-1);
            
            try {
                // Numbers too large for an int throw NumberFormatException, and values above 65535
                // keep only their low 16 bits when cast to char.
                int value = Integer.parseInt(number);
                String entity = WmiMathEntityNameMapper.getEntityName((char )value);
                if (entity != null) { 
                    foundUnicodeChar = true;
                    // Example: in "a &#8902; b" the match spans 2..9. With a four-letter entity
                    // name the buffer becomes "a &name; b", and lastStart becomes 0 + 2 + 4 + 2 =
                    // 8, the index of the space that now starts matcherRange.
                    buffer.replace(lastStart + start, lastStart + end, "&" + entity + ";");
                    
                    // We've replaced stuff in the document, so shift the position up by the size of our insert
                    // and the document will be 'changed' by the difference in lengths of our removed text
                    // (which is the length of the encoded unicode value + 3, to account for the surrounding &#;)
                    // and our inserted text (the entity value).
                    lastStart = lastStart + start + entity.length() + 2;  // The "2" comes from the fact that we compute entity.length() without the surrounding "&" and ";", but here we're putting them back in
                } else {
                    // We didn't insert anything, so the position increment only reflects the length of the
                    // section of text we've looked at.  i.e. the "&#123456;" (which will not be removed)
                    lastStart += end;
                }
            } catch (NumberFormatException e) {
                // Just leave the entity alone.  If there is a problem parsing the number,
                // we'll just leave the value alone.
                lastStart += end;
            } finally {
                // Shorten the string.
                matcherRange = matcherRange.substring(end);
                m = p.matcher(matcherRange);
            }
        }

        encodedString = buffer.toString();
        // Stripping removes every backquote in the string, not only those beside a replaced
        // escape, and only when at least one replacement was made.
        if (foundUnicodeChar && stripBackquotes) {
            encodedString = encodedString.replaceAll("`", "");
        }
        return encodedString;
    }
    
    /**
     * This method takes in an encoded string and converts the entity names
     * to their corresponding unicode values.
     *
     * @param encodedString the encoded string to convert.
     * @param stripBackquotes whether to strip backquotes or not.
                              Stripping is only done if a replacement was made.
     * @return a unicode stored as a String with entity names converted 
     *          to their corresponding Unicode values.
     */
    public static String convertEntityNameToUnicode(String encodedString, boolean stripBackquotes) {
        return convertEntityNameToUnicode(encodedString, stripBackquotes, false );
    }
    
    /**
     * This method takes in an encoded string and converts the entity names
     * to their corresponding unicode values.
     *
     * @param encodedString the encoded string to convert.
     * @param stripBackquotes whether to strip backquotes or not.
                              Stripping is only done if a replacement was made.
     * @param forMaplets For maplets, we need special handling for entities
                              that aren't supported by an XML byte stream.
                              E.g. &nbsp;, &InvisibleTimes;, &NonBreakingSpace;
     * @return a unicode stored as a String with entity names converted 
     *          to their corresponding Unicode values.
     */
    public static String convertEntityNameToUnicode(String encodedString, boolean stripBackquotes, boolean forMaplets) {
        return convertEntityNameToUnicode(encodedString, stripBackquotes, forMaplets, false);
    }
    
    /**
     * This method takes in an encoded string and converts the entity names
     * to an escape sequence representing their corresponding unicode values.
     *
     * @param encodedString the encoded string to convert.
     * @param stripBackquotes whether to strip backquotes or not. Stripping is
     *          only done if a replacement was made.
     * @param forMaplets For maplets, we need special handling for entities
     *          that aren't supported by an XML byte stream.
     *          E.g. &nbsp;, &InvisibleTimes;, &NonBreakingSpace;
     * @return a unicode stored as a String with entity names converted 
     *          to their corresponding escape sequences.
     */
    public static String convertEntityNameToEscapeSequence(String encodedString, boolean stripBackquotes, boolean forMaplets) {
        return convertEntityNameToUnicode(encodedString, stripBackquotes, forMaplets, true);
    }
    
    /**
     * This method takes in an encoded string and converts the entity names
     * to their corresponding unicode values.
     *
     * @param encodedString the encoded string to convert.
     * @param stripBackquotes whether to strip backquotes or not.
                              Stripping is only done if a replacement was made.
     * @param forMaplets For maplets, we need special handling for entities
                              that aren't supported by an XML byte stream.
                              E.g. &nbsp;, &InvisibleTimes;, &NonBreakingSpace;
     * @param escapeSequence if true return an escape sequence instead of a unicode character
     * @return a unicode stored as a string with entity names converted 
     *          to their corresponding unicode values as an escape sequence.
     */
    private static String convertEntityNameToUnicode(String encodedString,
                                                     boolean stripBackquotes,
                                                     boolean forMaplets,
                                                     boolean escapeSequence) {
        StringBuffer buffer = new StringBuffer(encodedString);
        boolean foundUnicodeChar = false;

        // Retrieve entity name by matching string with... &MAuuid10;
        Pattern p;
        // For maplets the ampersand arrives already escaped, as "&amp;name;", so the name starts
        // five characters in.
        if (forMaplets) {
            p = Pattern.compile("&amp;[a-zA-Z]+;");
        } else {
            p = Pattern.compile("&[a-zA-Z]+;");
        }
        
        // Whole string.  This will get whittled away as we move through the
        // document.
        String matcherRange = buffer.toString();
        
        Matcher m = p.matcher(matcherRange);
        
        // Keep track of where we are in the document
        int lastStart = 0;
        
        while (m.find()) {
            
            int start = m.start();  // This is the start in the subset of the string we're working with, not necessarily the start in the original string
            int end = m.end();
						String name;
						if (forMaplets) {
							name = matcherRange.substring(start + 5, end-1);
						} else {
							name = matcherRange.substring(start + 1, end - 1);
						}
						char entity = WmiMathEntityNameMapper.getUnicodeCharacter(name);
						// '\0' means the name is unknown. For maplets, names mapping to a
						// character that isXmlSafeChar rejects, or names listed in spaceEntities,
						// are also left untouched.
						if (entity == '\0' || /* Can't use the character */
							(forMaplets && !isXmlSafeChar(entity)) ||/* Entity is not xml safe for maplets */
							(forMaplets && spaceEntities.contains(name))) { 
						    // For maplets, &InvisibleTimes, &NonBreakingSpace and
						    // &nbsp; are converted to space. So, don't convert these
						    // entities.
						    lastStart += end;
						} else {
							String replacement = null;
							if (escapeSequence) {
							    // The escape uses the decimal code, so a character with code 945
							    // becomes "&#945;".
							    replacement = "&#" + Integer.toString(entity) + ";";
						    } else {
						        replacement = String.valueOf(entity);
						    }
						    foundUnicodeChar = true;
						    // lastStart then moves past the replacement, just as in
						    // convertEscapeSequenceToEntityName.
						    buffer.replace(lastStart + start, lastStart + end, replacement);
						    
						    // We've replaced stuff in the document, so shift the position up by the size of our insert
						    // and the document will be 'changed' by the difference in lengths of our removed text
						    // (the entity name plus its surrounding delimiters)
						    // and our inserted text (the unicode character or escape sequence).
						    lastStart += start + replacement.length();
						}
                
            // Shorten the string.
            matcherRange = matcherRange.substring(end);
            m = p.matcher(matcherRange);
        }

        encodedString = buffer.toString();
        if (foundUnicodeChar && stripBackquotes) {
            encodedString = encodedString.replaceAll("`", "");
        }
        
        return encodedString;
    }
    
    /**
     * Check to see if using this character via XML is safe.
     * @param c character to be tested
     * @return true if using character is safe, else false
     */
    private static boolean isXmlSafeChar(char c) {
        // Only these four characters are rejected. Every other character, including '&', passes.
        if ((c == '<') || (c == '>') || (c == '"') || (c == '\'')) {
            return false;
        } else {
            return true;
        }
    }

}
