package com.tallezo.mathdoc.io;

import com.tallezo.util.Base64Encoder;
import com.tallezo.util.WheelerCompression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Static helpers for compressed Base64 payloads and comma-separated string arrays.
 */
public class WmiIOUtilities
{
    /**
     * decodeAndDecompressData
     *
     * This is the opposite of compressAndEncodeData.  It takes an input string
     * and decodes it from Base64 into compressed data, then decompresses that
     * data and writes it to the output stream passed in.
     *
     * @param encodedData The Base64 encoded data to be processed
     * @param byteStream A stream where the decompressed output will be written
     * to.
     */
    public static void decodeAndDecompressData(String encodedData, ByteArrayOutputStream byteStream)
    {
        // The steps run in reverse order of compressAndEncodeData: the Base64 decode comes first,
        // then the decompression of the result.
        StringBuffer decodedStr = new StringBuffer();
        Base64Encoder.decode(encodedData, decodedStr);
        WheelerCompression.decompress(decodedStr.toString(), byteStream);
    }


    /**
     * compressAndEncodeData
     *
     * This method is responsible for compressing some data then
     * encoding that compressed data into Base64.  The finished string is
     * appended to the buffer passed in.
     *
     * @param rawData The raw data
     * @param buffer The buffer where the compressed data will be appended.
     */
    public static void compressAndEncodeData(final byte[] rawData, StringBuffer buffer)
    {
        StringBuffer compressedData = new StringBuffer();
        ByteArrayInputStream dataIn = new ByteArrayInputStream(rawData);

        // Compression runs before the Base64 step, so decodeAndDecompressData must decode before
        // it decompresses.
        WheelerCompression.compress(dataIn, compressedData);

        Base64Encoder.slashify(compressedData);
        Base64Encoder.encode(compressedData.toString(), buffer);
    }


    /**
     * Encodes a string array.  This involves escaping the separator character,
     * and appending all the strings together to form one string.  The escaping
     * ensures that the array indices can be found again.  The decodeStringArray
     * method can be used to reseparate the array terms.
     *
     * @param strings The array of strings to append together.
     * @param buffer The string buffer where the strings should be appended to
     */
    public static void encodeStringArray(String[] strings, StringBuffer buffer)
    {
        // A comma goes between terms only, never before the first. An empty array appends nothing.
        boolean wroteOne = false;
        for (int i = 0; i < strings.length; i++)
        {
            if (wroteOne)
            {
                buffer.append(",");
            }
            buffer.append(escapeSeperators(strings[i]));
            wroteOne = true;
        }
    }


    /**
     * Decodes a comma seperated string array.  This method is responsible for
     * seperating the comma seperated terms in the input string into array
     * indices.
     *
     * @param array The array string to be decoded
     * @return A string array containing the decoded indices
     */
    public static String[] decodeStringArray(String array)
    {
        // Each backslash makes the next character literal, so "a\,b,c" gives the terms "a,b" and
        // "c". Empty middle terms are kept, so "a,,b" gives three terms.
        ArrayList terms = new ArrayList();
        StringBuffer currentString = new StringBuffer();

        boolean isEscaped = false;

        for (int i = 0; i < array.length(); i++)
        {
            char currentChar = array.charAt(i);

            if (isEscaped)
            {
                // regardless of the value of the escaped character, we write
                // it out.
                currentString.append(currentChar);
                isEscaped = false;
            }
            else if (currentChar == '\\')
            {
                // A backslash at the very end has no character after it and adds nothing.
                isEscaped = true;
            }
            else if (currentChar == ',')
            {
                terms.add(currentString.toString());
                currentString.delete(0, currentString.length());
            }
            else
            {
                currentString.append(currentChar);
            }
        }

        // pick up the last item
        if (currentString.length() > 0)
        {
            terms.add(currentString.toString());
        }

        // transfer the final strings to an array of strings and return that.
        String[] result = new String[terms.size()];
        for (int i = 0; i < result.length; i++)
        {
            Object term = terms.get(i);
            result[i] = term.toString();
        }

        return result;
    }


    /**
     * Escapes and seperator characters so that other processes can properly
     * parse the string again.  This character is a comma for parsing
     * arrays.
     *
     * @param encodedAttribute A string to be escaped; any instances of the seperator will be escaped.
     * @return the properly escaped string
     */
    private static String escapeSeperators(String encodedAttribute)
    {
        StringBuffer encoding = new StringBuffer();

        for (int i = 0; i < encodedAttribute.length(); i++)
        {
            char currentChar = encodedAttribute.charAt(i);

            // Backslash must be escaped as well as comma; otherwise a term ending in a backslash
            // would hide the comma that follows it. For example, "a\" and "b" encode as "a\\,b".
            if (currentChar == ',' ||
                currentChar == '\\')
            {
                encoding.append('\\');
            }
            encoding.append(currentChar);
        }

        return encoding.toString();
    }
}
