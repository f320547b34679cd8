package com.tallezo.util.encoder;

import com.tallezo.util.encoder.codepage.AbstractCodePage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class is the parent class of all of the encoders in the Tallezo
 * code base.  The encoders are used to convert between different text
 * representations.  In some cases the encoder may simply be a passthrough
 * in order to do nothing.
 */
public abstract class AbstractStringEncoder {

    /**
     * Regular expression that will match an octal coded character
     * Typical usage:  if (str.matches(AbstractStringEncoder.OCTAL_REGEX)) {...do something...}.
     *
     * This prevents the need to look at the usage of the expression inline
     */
    public static final String OCTAL_REGEX = "(?s:.*\\\\[0-7]{3}.*)";

    /**
     * Indicates that this is a single byte encoder (this is a standard
     * binary or text encoder).
     */
    public static final int SINGLE_BYTE = 0;

    /**
     * Indicates that this is a double byte encoder.
     */
    public static final int DOUBLE_BYTE = 1;

    /**
     * Holds the code page mappings for each of the encoders that have been
     * loaded once already.
     */
    private static HashMap nameMap = new HashMap();

    /**
     * Mappings between unicode and whatever this encoding represents.
     */
    private Mapping mapping;

    /**
     * The name of this encoding scheme.
     */
    private String name;

    /**
     * Constructor.  Just takes the name of the encoding scheme
     * as an argument so it knows what type it should be.
     *
     * @param name     the name of this encoding scheme.
     *
     */
    protected AbstractStringEncoder(String name){
        this.name = name;
        // initialize() runs before any subclass constructor body, so a subclass's getPageRefs()
        // must not rely on its own instance fields; they are still unset here.
        this.initialize();
    }

    /**
     * Initializes the encoder code pages.  This ties back
     * to the getCodePages() method which generates the code
     * pages.
     *
     */
    protected void initialize(){
        if(this.name != null) {
            // The cache is static and keyed by name, so every encoder with the same name shares
            // one Mapping, built by the first instance.
            Object entry = nameMap.get(name);
            if (entry == null) {
                AbstractCodePage[] pages = this.getCodePages();
                if (pages != null) {
                    // When getPageRefs() returns null, mapping stays null and nothing is cached,
                    // so each later instance asks again.
                    this.mapping = new Mapping();
                    if (pages != null) {
                        for (int i = 0; i < pages.length; i++) {
                            // Pages write into the same Mapping in getPageRefs() order; a later
                            // page's entry for an already mapped single value replaces the earlier
                            // one.
                            pages[i].encode(this.mapping);
                        }
                    }
                    nameMap.put(this.name, mapping);
                }
            } else {
                this.mapping = (Mapping) entry;
            }
        }
    }

    /**
     * Converts an array of encoded values into unicode values.
     *
     * @param encodedValues the values in our encoding.
     *
     * @return the equivalent values in unicode.
     */
    public int[] toUnicode(int[] encodedValues){
        return this.mapping.toUnicode(encodedValues);
    }


    /**
     * Converts from Unicode to this encoding.
     *
     * @param unicodeValues  the values in a unicode array.
     *
     * @return the values in this encoding.
     */
    public int[] fromUnicode(int[] unicodeValues){
        return this.mapping.fromUnicode(unicodeValues);
    }

    /**
     * Determines whether this StringEncoder can encode all the characters in the String
     * See {@link Mapping#canEncodeUpTo} for more details
     * @param unicodeString The String to test
     * @return The index of the first character that cannot be encoded
     */
    public int canEncodeUpTo(String unicodeString) {
        // charAt gives UTF-16 code units, so a character outside the BMP fills two slots and the
        // returned index counts code units.
        int [] unicodeValues = new int[unicodeString.length()];
        for (int i = 0; i < unicodeValues.length; i++) {
            unicodeValues[i] = unicodeString.charAt(i);
        }
        return this.mapping.canEncodeUpTo(unicodeValues);
    }

    /**
     * Determines whether this StringEncoder can encode a character
     * @param unicodeChar The character to test
     * @return True if the encoder encodes this character, false otherwise
     */
    public boolean canEncodeCharacter(char unicodeChar) {
        // canEncodeUpTo returns -1 only when every value could be mapped.
        if (this.mapping.canEncodeUpTo(new int[]{unicodeChar}) == -1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Converts all of the code page references in the mapping list to the
     * actual pages.  This makes it much easier during the processing to just
     * keep track of the references and dynamically load the classes as needed.
     *
     * @return the actual code page mapping.
     */
    private AbstractCodePage[] getCodePages(){
        AbstractCodePage[] pages = (AbstractCodePage[])null;
        String[] pageRefs = this.getPageRefs();

        if(pageRefs != null){
            pages = new AbstractCodePage[pageRefs.length];
            for(int i = 0; i < pageRefs.length; i++){
                // Pages keep the order of the references; an entry is null when its class could
                // not be loaded or created.
                pages[i] = this.instantiatePage(pageRefs[i]);
            }
            return pages;
        }
        else{
            return pages;
        }
    }

    /**
     * Instantiates a code page.  The class name is built from the package
     * com.tallezo.util.encoder.codepage, the name of this encoding, the
     * word "Page" and the given suffix.
     *
     * @param suffix  the suffix of the code page class to instantiate.
     *
     * @return  an actual code page implementation, or null if it could not
     *          be instantiated.
     */
    private AbstractCodePage instantiatePage(String suffix){
        AbstractCodePage cp = null;
        // The class name is the package, then name, then "Page", then suffix; suffix "A0" with
        // name N gives com.tallezo.util.encoder.codepage.NPageA0.
        String className = new StringBuilder("com.tallezo.util.encoder.codepage.").append(this.name).append("Page").append(suffix).toString();

        try{
            // The page class needs a public no-argument constructor; load and creation failures
            // are printed and yield null rather than being thrown.
            Class klass = Class.forName(className);
            cp = (AbstractCodePage)klass.newInstance();
        }
        catch(ClassNotFoundException cnfe){
            cnfe.printStackTrace();
            cp = null;
        }
        catch(InstantiationException ie){
            ie.printStackTrace();
            cp = null;
        }
        catch(IllegalAccessException iae){
            iae.printStackTrace();
            cp = null;
        }

        return cp;
    }


    /**
     * Returns the name of this encoding scheme.
     *
     * @return the name of this encoding scheme.
     */
    public String getName(){
        return this.name;
    }

    /**
     * Converts a string from the given encoding scheme into a
     * unicode string.
     *
     * @param value the string to convert.
     *
     * @return the unicode representation of the string.
     */
    abstract public String toUnicode(String value);

    /**
     * Converts a unicode string into the given encoding scheme.
     *
     * @param value the unicode string to convert.
     *
     * @return the encoded representation of the string.
     */
    abstract public String fromUnicode(String value);

    /**
     * Indicates what method the StringEncoder uses to map unicode to
     * its internal code pages. If the converter is a single byte/char
     * encoder the method will return SINGLE_BYTE. If the converter
     * converter is a double byte/char encoder, it will return
     * DOUBLE_BYTE.
     *
     * @return the number of bytes the converter uses to encode
     *         information
     */
    abstract public int getType();

    /**
     * Returns the collection of code pages that are associated with this
     * encoding.
     *
     * @return all of the code pages associated with this encoding.
     */
    abstract protected String[] getPageRefs();
    
   
	/**
     * Encodes text(iso-8859-1) in Maple XML format.
     *
     * This implementation will escape all characters above the
     * Ascii DEL character (decimal 127) up to and including
     * decimal 255. It will also escape
     * all '\' characters. All escaped characters, have their ordinal
     * value encoded using an octal (base 8) representation. Thus the
     * escaped format is consists of a '\' character, followed by
     * three digits in the octal number system.
     * 
     * @param source a unicode encoding of a string.
     *
     * @return The text encoded in Maple XML format as a String.
     */
    public static String xmlEncode(String source) {
        StringBuffer result = new StringBuffer();
        
        for (int i = 0; i < source.length(); ++i) {
            char ch = source.charAt(i);
            // Every escaped value lies in 92 or 128..255, which is 134..377 in octal, so the
            // escape always has exactly three digits, as xmlDecode expects. Example: 233 gives
            // "\351" and '\' (92) gives "\134".
            if ((ch > 127 && ch <= 255) || ch == '\\') {
                result.append('\\');
                result.append(Integer.toOctalString( (int) ch));
            }
            else result.append(ch);
        }
        
        return result.toString();
    }
    
    /**
     * Decodes the Maple specific escaped format from Maple XML text(iso-8859-1) 
     * and returns a unicode encoding of it.
     * 
     * The Maple XML format is described in xmlEncode(String source).
     *
     * @param source XML text to decode.
     *
     * @return unicode encoding of the Maple XML input.
     *
     * @see #xmlEncode(String)
    */
    public static String xmlDecode(String source) {
        StringBuffer result = new StringBuffer();
        
        int size = source.length();
        
        int i = 0;
        while (i < size) {
            char ch = source.charAt(i);
            // A backslash without three following digits is copied as it is. The index check needs
            // characters at i+1..i+3 to exist.
            if (i + 3 < size && ch == '\\' &&
                Character.isDigit(source.charAt(i + 1)) &&
                Character.isDigit(source.charAt(i + 2)) &&
                Character.isDigit(source.charAt(i + 3))) {
                // The three digits are read as octal: "\351" is 3*64 + 5*8 + 1 = 233.
                int value = (source.charAt(i + 1) - '0') * 64;
                value += (source.charAt(i + 2) - '0') * 8;
                value += source.charAt(i + 3) - '0';
                result.append((char) value);
                i += 4;
            }
            else {
                result.append(ch);
                ++i;
            }
        }
        return result.toString();
    }
    /**
     * Encodes unicode(UCS-16) text in Maple XML format. The 
     * Maple XML format is described below.
     *
     * This implementation will escape all characters above the
     * Ascii DEL character (decimal 127) up to the highest codepoint 
     * of the Latin-1 Supplement block( unicode codepoint 255).
     * Code points outside that range are not escaped. All escaped
     * characters, have their ordinal
     * value encoded using an octal (base 8) representation. Thus the
     * escaped format is consists of a '\' character, followed by
     * three digits in the octal number system.
     * 
     * @param source unicode text to encode.
     *
     * @return unicode text with its Latin-1 Supplement charaters escaped as 
     * described above.
     */
    public static String xmlEncodeMWS(String source) {
        StringBuffer result = new StringBuffer();
        
        int size = source.length();
        
        for (int i = 0; i < size; ++i) {
            char ch = source.charAt(i);
            // Backslashes are not escaped here, so xmlDecode turns any backslash plus three digits
            // already in the source into a single character.
            if (ch > 127 && ch <= 255) {
                result.append('\\');
                result.append(Integer.toOctalString( (int) ch));
            }
            else result.append(ch);
        }
        
        return result.toString();
    }
    
    /**
     * Encodes text(iso-8859-1) in RTF format.
     *
     * @param  source text in iso-8859-1.
     * 
     * @return text in rtf format encoded w/iso-8859-1.
     *
     * @see #rtfEncode(String, String, boolean)
     */

    public static String rtfEncode(String source)
    {
        // source also serves as the unicode argument, which is read only when doubleByte is true.
        return rtfEncode(source, source, false);
    }

    /**
     * Encodes text(iso-8859-1) in RTF format.
     *
     * @param source  text in iso-8859-1.
     *
     * @param unicode the same text in unicode format. Used when doubleByte is true.
     *
     * @param doubleByte true if we will encode w/double byte characters,
     *                   (0 <= code <= 127) are always single-byte.
     *
     * @return text in RTF format encoded w/iso-8859-1.
     *
     * @see #rtfEncode(String)
     */
    public static String rtfEncode(String source, String unicode, boolean doubleByte)
    {
        StringBuffer result = new StringBuffer();
        int size = source.length();

        int i = 0;
        boolean isoEncode = false;

        // Only a character above 255 triggers the DefaultEncoder pass, which maps general
        // punctuation to ASCII.
        for (i = 0; i < size; ++i)
        {
            // If this character is outside of the iso-8859-1 character set... encode it.
            if (source.charAt(i) > 255)
            {
                isoEncode = true;
                break;
            }
        }

        if (isoEncode)
        {
            DefaultEncoder encoder = new DefaultEncoder();
            // DefaultEncoder.fromUnicode returns a string of the same length, so size is still
            // valid for the new source.
            source = encoder.fromUnicode(source);
        }

        if(doubleByte)
        {
            boolean firstByte = true;
            int pos = 0;

            // source holds one byte per char, a lead and trail pair for each wide character; pos
            // walks the matching character in unicode.
            for (i = 0; i < size; ++i)
            {
                char ch = source.charAt(i);

                // A byte up to 127 is written as is only in lead position; in trail position it is
                // part of a pair and goes to the else branch.
                if(ch <= 127 && firstByte)
                {
                    result.append(ch);
                    pos++;
                }
                else
                {
                    char unichar = unicode.charAt(pos);
                    // Half-width forms 0xFF66..0xFF9F are encoded in one byte, so they never start
                    // a pair.
                    boolean isHalfWidth = (0xFF66 <= unichar && unichar <= 0xFF9F) ? true : false;

                    if(firstByte)
                    {
                        if(!isHalfWidth)
                        {
                            result.append("\\uc2\\u");
                        }
                        else
                        {
                            result.append("\\uc1\\u");
                            pos++;
                        }

                        result.append((int)unichar);
                    }
                    else
                        pos++;

                    result.append("\\'");
                    result.append(Integer.toHexString(ch));

                    // firstByte flips only for two-byte characters, so a half-width byte leaves
                    // the next byte in lead position.
                    if(!isHalfWidth)
                        firstByte = !firstByte;
                }
            }
        }
        else
        {
            result.append("\\uc1");

            for (i = 0; i < size; ++i) 
            {
                char ch = source.charAt(i);
                if(ch > 127)
                {
                    result.append("\\u");
                    result.append((int)ch);
                }
                result.append(ch);
            }
        }

        return result.toString();
    }

    /**
     * Inner class that represents the mappings between the actual encoding
     * and unicode.
     */
    public static class Mapping{

        /**
         * Value emitted for characters that cannot be mapped.
         **/
        private int UNKNOWN_CHAR = 0x3F; // '?' unicode character
        
        /**
         * The pages are just full two dimensional tables that are indexed
         * using the relevant lookup.
         */
        private int[][] toUnicodeMap = new int[256][];
        /**
         * Two-level tables: the high byte of a value picks a 256-entry row that is created on
         * first use, and the low byte picks the slot; -1 means no mapping. Values must lie in
         * 0..0xFFFF, or the row index falls outside the table.
         */
        private int[][] fromUnicodeMap = new int[256][];
        
        private HashMap toUnicodeMultiMap = null;
        private HashMap fromUnicodeMultiMap = null;

        private int maxSequenceLength = 1;

        /**
         * Constructor.
         */
        public Mapping(){
            // Nothing to do here
        }

        /**
         * Adds mapping between equivalent unicode and encoded values.
         *
         * @param from   the encoded value to add.
         * @param to     the equivalent unicode value.
         *
         */
        public void addMapping(int from, int to){
            // Example: 0x82A0 splits into high 0x82 and low 0xA0.
            int fromLow = from & 0xFF;
            int fromHigh = from >> 8;

            int toLow = to & 0xFF;
            int toHigh = to >> 8;

            if(this.toUnicodeMap[fromHigh] == null){
                this.toUnicodeMap[fromHigh] = new int[256];
                Arrays.fill(this.toUnicodeMap[fromHigh], -1);
            }

            if(this.fromUnicodeMap[toHigh] == null){
                this.fromUnicodeMap[toHigh] = new int[256];
                Arrays.fill(this.fromUnicodeMap[toHigh], -1);
            }

            // Both directions are written, so when several encoded values map to one unicode
            // value, fromUnicode keeps the last one added.
            this.toUnicodeMap[fromHigh][fromLow] = to;
            this.fromUnicodeMap[toHigh][toLow] = from;
        }

        /**
         * Adds mapping between equivalent unicode and encoded sequences.
         *
         * @param from   the encoded sequence to add.
         * @param to     the equivalent unicode sequence.
         *
         */
        public void addMapping(int[] from, int[] to){
            // Both multi maps are created together, so they are either both null or both set;
            // lookup reads null as "no sequences".
            if (this.toUnicodeMultiMap == null) {
                this.toUnicodeMultiMap = new HashMap();
                this.fromUnicodeMultiMap = new HashMap();
            }

            // Only the row of each sequence's first element is needed; its slot is forced to -1
            // below.
            int fromLead = from[0] >> 8;
            int toLead = to[0] >> 8;

            if(this.toUnicodeMap[fromLead] == null){
                this.toUnicodeMap[fromLead] = new int[256];
                Arrays.fill(this.toUnicodeMap[fromLead], -1);
            }

            if(this.fromUnicodeMap[toLead] == null){
                this.fromUnicodeMap[toLead] = new int[256];
                Arrays.fill(this.fromUnicodeMap[toLead], -1);
            }

            // Move previous singles to multi lookup table, and only get lookups if the character exists.
            int[] row = this.toUnicodeMap[fromLead];
            // The lead's single entry moves into the multi map as a one-element key. lookup then
            // sees -1 for that lead, tries sequences, and still finds the single mapping as the
            // length-1 key.
            if (row != null) {
                int[] ch = {row[from[0] & 0xFF]};
                if (ch[0] != -1) {
                    this.toUnicodeMap[fromLead][from[0] & 0xFF] = -1;
                    this.toUnicodeMultiMap.put(new ArrayKey(from[0]), ch);
                }
            }
            row = this.fromUnicodeMap[toLead];
            if (row != null) {
                int[] ch = {row[to[0] & 0xFF]};
                if (ch[0] != -1) {
                    this.fromUnicodeMap[toLead][to[0] & 0xFF] = -1;
                    this.fromUnicodeMultiMap.put(new ArrayKey(to[0]), ch);
                }
            }

            // Add the exception
            this.toUnicodeMultiMap.put(new ArrayKey(from), to);
            // ArrayKey keeps the given arrays by reference, so from and to must not be changed
            // after they are added.
            this.fromUnicodeMultiMap.put(new ArrayKey(to), from);

            // maxSequenceLength is the longest key lookup will try; both lengths count because the
            // same value serves both directions.
            if (to.length > this.maxSequenceLength) {
                this.maxSequenceLength = to.length;
            }
            if (from.length > this.maxSequenceLength) {
                this.maxSequenceLength = from.length;
            }
        }

        /**
         * Converts an encoded sequence into unicode.
         *
         * @param value   the encoded sequence.
         *
         * @return a unicode array
         *
         */
        public int[] toUnicode(int[] value){
            return lookup(value, this.toUnicodeMap, this.toUnicodeMultiMap, true);
        }

        /**
         * Converts from unicode into the encoded sequence.
         *
         * @param value   the sequence to encode.
         *
         * @return the encoded sequence.
         */
        public int[] fromUnicode(int[] value){
            return lookup(value, this.fromUnicodeMap, this.fromUnicodeMultiMap, true);
        }

        /**
         * Determines whether it is possible to encode each character in this unicode sequence.
         * If it can be encoded the returned array will contain -1.
         * Otherwise, it returns an array containing the index of the first unencodable character.
         * @param unicodeValue The unicode sequence to test
         * @return -1 if every character can be encoded, otherwise the index of the first
         *         character that cannot be encoded
         */
        public int canEncodeUpTo(int[] unicodeValue) {
            int [] r = lookup(unicodeValue, this.fromUnicodeMap, this.fromUnicodeMultiMap, false);
            // The index is a position in the input array; matched sequences do not shift it.
            return r[0];
        }

        /**
         * The lookup method to encode/decode from one sequence to another.
         * @param value The sequence to encode/decode
         * @param map the single mapping to use
         * @param multiMap the multi mapping to use
         * @param mapCharacters if false, the method doesn't map the characters, but rather simply checks each character individually
         *                      and returns an array with the index of the first character that failed.
         * @return the mapped sequence, or when mapCharacters is false a single element array
         *         holding -1 or the index of the first character that failed
         */
        private int[] lookup(int[] value, int[][] map, HashMap multiMap, boolean mapCharacters) {
            int[] array = (int[])null;

            // If the multi-map is null, we don't have any exceptions to the single lookup
            if(multiMap == null){
                // Without sequences, output length equals input length, and check mode needs one
                // slot for the result.
                if (mapCharacters) {
                    array = new int[value.length];
                }
                else {
                    array = new int[]{-1};
                }
                // Just return the single lookup
                for(int i = 0; i < value.length; i++){
                    if (mapCharacters) {
                        // In this branch an unmapped value is copied unchanged rather than
                        // replaced by UNKNOWN_CHAR.
                        array[i] = value[i];
                    }
                    int rowIndex = value[i] >> 8;
                    int[] row = map[rowIndex];
                    boolean found = false;
                    if(row != null){
                        int ch = row[value[i]&0xFF];

                        if(ch != -1){ // It is encodable if != -1
                            if (mapCharacters) {
                                array[i] = ch;
                            }
                            found = true;
                        }
                    }
                    // Set array to "i" to return the index, so we know the first character
                    // that can't be encoded
                    if(!mapCharacters && !found) {
                        // Check mode stops at the first value without a mapping and reports its
                        // index.
                        array[0] = i;
                        return array;
                    }
                }
            }
            else{
                // Output length can differ from input length once sequences match, so values are
                // gathered in a growable Vector.
                Vector returnValue = mapCharacters ? new Vector(value.length) : null;

                // Otherwise, we may have exception sequences that override the single lookup values
                for(int i = 0; i < value.length; i++){
                    // Deep lookup runs only when the single slot is -1 and some sequence is longer
                    // than one; leads moved in addMapping always read -1 here.
                    int[] row = map[value[i] >> 8];
                    Integer valueThisIteration = null;
                    boolean unknown = false;
                    if(row != null){
                        int ch = row[value[i]&0xFF];
                    
                        // Only do deep lookups if there is a possibility of multiple chars being encodeable
                        if(ch == -1 && this.maxSequenceLength > 1){
                            // Try to do a deep lookup (Do look-ups from longest to shortest)
                            for (int j = this.maxSequenceLength; j > 0; j--) {
                                // Don't allow lookups beyond the end of the string, and if j == 1 and there is no match,
                                // just go with single lookup character
                                if (i + j - 1 < value.length) {
                                    // Keys are tried from longest to shortest and the first match
                                    // wins. With maxSequenceLength 3, this tries value[i..i+2],
                                    // then value[i..i+1], then value[i].
                                    int[] key = new int[j];
                                    for (int k = 0; k < j; k++) {
                                        key[k] = value[i + k];
                                    }
                                    int[] string = (int[]) multiMap.get(new ArrayKey(key));
                                    if (string != null) {
                                        // Found a multiple length mapping
                                        for (int l = 0; mapCharacters && l < string.length; l++) {
                                            returnValue.add(new Integer(string[l]));
                                        }
                                        // i moves to the last value consumed, and the loop's i++
                                        // takes the next step: a length-2 match at i=4 sets i=5,
                                        // and the next pass reads 6.
                                        i += key.length - 1; // Increment read pointer correctly
                                        break;
                                    }
                                }
                                // characters 127-255 aren't encodeable without mapping, but can be emitted if found in the stream
                                if (j == 1) {
                                    // When nothing matched, values up to 0x7F pass through and
                                    // others become UNKNOWN_CHAR.
                                    unknown = value[i] > 0x7f;
                                    valueThisIteration = new Integer(value[i] > 0x7f ? UNKNOWN_CHAR : value[i]);
                                }
                            }
                        }
                        // Single character found
                        else if(ch != -1){
                            valueThisIteration = new Integer(ch);
                        }
                        // No character found
                        else{
                            unknown = true;
                            valueThisIteration = new Integer(UNKNOWN_CHAR);
                        }
                    }
                    // No row for this character:
                    // characters 127-255 aren't encodeable without mapping, but can be emitted if found in the stream
                    else{
                        unknown = value[i] > 0x7f;
                        valueThisIteration = new Integer(value[i] > 0x7f ? UNKNOWN_CHAR : value[i]);
                    }

                    // null here means a sequence was already appended for this position.
                    if (valueThisIteration == null) {
                        // Proceed to next character in String to encode
                        continue;
                    }

                    // Only add to the array list if it's something other than <?>
                    if(!unknown){
                        // In mapping mode every result is appended, unmapped ones as UNKNOWN_CHAR.
                        if (mapCharacters) {
                            returnValue.add(valueThisIteration);
                        }
                    }
                    else{
                        if(mapCharacters) {
                            returnValue.add(new Integer(UNKNOWN_CHAR));
                        }
                        else {
                            // In check mode the first UNKNOWN_CHAR result ends the scan with its
                            // index.
                            array = new int[]{i};
                            break;
                        }
                    }
                }

                // array is already set only when check mode stopped at a failure.
                if(array == null) {
                    if (mapCharacters) {
                        // Copy the values into the array to return
                        array = new int[returnValue.size()];

                        for (int i = 0; i < returnValue.size(); i++) {
                            //might throw a ClassCastException, but that case should never happen
                            array[i] = ((Integer) returnValue.get(i)).intValue();
                        }
                    }
                    else {
                        // Every character could be encoded
                        array = new int[]{-1};
                    }
                }
            }

            return array;
        }
    }

    /**
     * Internal class used to represent an array of integers by its contents
     * so it can be correctly used as a key in a HashMap
     */
    private static class ArrayKey {
        private int[] theArray = null;

        public ArrayKey(int[] theArray) {
            this.theArray = theArray;
        }

        public ArrayKey(int anInteger) {
            int[] array = {anInteger};
            this.theArray = array;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ArrayKey) ||
                    // If o is null, theArray better be too
                    (o == null && theArray != null) ||
                    // If o is not null, theArray must be non-null too
                    (o != null && theArray == null) ) {
                return false;
            }
            int[] o2;
            if (o == null && theArray == null) {
                return true;
            } else {
                o2 = ((ArrayKey)o).getArray();
            }
            // Keys are equal when their lengths and all elements match.
            if (o2.length != theArray.length) {
                return false;
            }
            for (int i = 0; i < theArray.length; i++) {
                if (o2[i] != theArray[i]) {
                    return false;
                }
            }

            return true;
        }

        @Override
        public int hashCode() {
            int result = 0;
            // Weight each element by its array index
            for (int i = 0; i < theArray.length; i++) {
                // Element 0 has weight 0, so every one-element key hashes to 0; [0x41, 0x42]
                // hashes to 0x41*0 ^ 0x42*1 = 0x42. Equal arrays still give equal hashes.
                result = result ^ (theArray[i] * i);
            }
            return result;
        }

        @Override
        public String toString() {
            if (theArray != null) {
                // Elements are written in lowercase hex, each followed by a space: [0x41, 0x3B1]
                // gives "41 3b1 ".
                StringBuffer buf = new StringBuffer(theArray.length*2);
                for (int i = 0; i < theArray.length; i++) {
                    buf.append(Integer.toHexString(theArray[i]));
                    buf.append(' ');
                }
                return buf.toString();
            } else {
                return null;
            }
        }

        public int[] getArray() {
            return this.theArray;
        }
    }
}
