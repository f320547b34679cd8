package com.tallezo.util.encoder;

import java.util.Arrays;

/**
 * Encoded text holds one byte per char; a lead byte named in getPageRefs() joins with the next
 * char into one 16-bit value.
 */
public abstract class DoubleByteEncoder extends AbstractStringEncoder
{
    protected DoubleByteEncoder(String name)
    {
        super(name);
    }
    
    /**
     * Converts a string from the given encoding scheme into a
     * unicode string.
     *
     * @param source encoded version of the string.
     *
     * @return the unicode representation of the string.
     */
    @Override
    public String toUnicode(String source) {
        int [] encodedValues = new int[source.length()];
        int idx = 0;
        for (int i = 0; i < source.length(); i++) {
            int ch = (int)source.charAt(i);
            
            // binarySearch needs getPageRefs() sorted ascending and written as uppercase hex with
            // no leading zeros; char 0x82 is looked up as "82".
            if (Arrays.binarySearch(getPageRefs(), Integer.toHexString(ch).toUpperCase()) >= 0) {
                // this is a double-byte character page, so append the next byte
                if (i + 1 < source.length()) {
                    // A lead byte at the very end of the string has no partner and stays a single
                    // value.
                    i++;
                    // Example: lead 0x82 followed by 0xA0 gives 0x82A0.
                    ch = (ch << 8) + source.charAt(i);
                }
            }
            encodedValues[idx++] = ch;
        }
        // Each joined pair removes one slot, so only the first idx values are used.
        int [] trimmed = new int[idx];
        for (int i = 0; i < idx; i++) {
            trimmed[i] = encodedValues[i];
        }
        
        int[] unicodeValues = toUnicode(trimmed);
        StringBuffer unicodeString = new StringBuffer(unicodeValues.length);
        for (int i=0; i < unicodeValues.length; i++){
            // Each mapped value is cast to char, keeping only its low 16 bits.
            unicodeString.append((char)unicodeValues[i]);
        }
        return unicodeString.toString();
    }
    
    
    /**
     * Converts a unicode string into the given encoding scheme.
     *
     * @param source  a String in unicode format.
     *
     * @return the encoded representation of the string.
     */
    @Override
    public String fromUnicode(String source){
        int [] unicodeValues = new int[source.length()];
        for (int i=0; i < unicodeValues.length; i++){
            unicodeValues[i] = (int)source.charAt(i);
        }
        int[] encodedValues = fromUnicode(unicodeValues);

        StringBuffer encodedString = new StringBuffer(encodedValues.length);
        for (int i=0; i < encodedValues.length; i++) {
            int ch = encodedValues[i];
            // Values above 255 are written high byte first: 0x82A0 becomes 0x82 then 0xA0. Smaller
            // values take one char.
            if (ch > 255){
                encodedString.append((char)(ch >> 8));
                ch &= 255;
            }
            encodedString.append((char)ch);
        }
        return encodedString.toString();
    }
    
    /**
     * Indicates whether the StringEncoder object deals with single
     * byte encoding values or double byte encoding values.
     * 
     * @return AbstractStringEncoder.DOUBLE_BYTE 
     */
    @Override
    public int getType() {
        return AbstractStringEncoder.DOUBLE_BYTE;
    }
}
