package com.tallezo.mathdoc.io.xml;

/**
 * This interfaces encloses the set of constants exclusively required for the supporting
 * XML input and output operations.
 */
public interface WmiXMLConstants
{
    /**
     * Declares UTF-8, so the bytes written after this header must be UTF-8 encoded for the
     * declaration to hold.
     */
    public static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    public static final String COMMENT_OPEN = "<!--";
    public static final String ELEMENT_LEFT_START_DELIMITER = "<";
    public static final String ELEMENT_RIGHT_START_DELIMITER = ">";
    public static final String ELEMENT_LEFT_FINISH_DELIMITER = "</";
    public static final String ELEMENT_RIGHT_FINISH_DELIMITER = ">";
    public static final String ELEMENT_LEAF_RIGHT_DELIMITER = "/>";
    public static final String ATTRIBUTE_LEFT_DELIMITER = "=\"";
    public static final String ATTRIBUTE_RIGHT_DELIMITER = "\"";

    //
    // Translatable characters
    //
    public static final String XML_LESS_THAN = "&lt;";     // '<'   All output
    public static final String XML_GREATER_THAN = "&gt;";        // '>'   All output
    public static final String XML_BLANK_SPACE = "&nbsp;";       // ' '   All output
    /**
     * Text containing "]]>" cannot be put inside a CDATA section as-is, because this sequence ends
     * the section.
     */
    public static final String CDATA_CLOSE = "]]>";        // "]]>" All output
    public static final String CDATA_OPEN = "<![CDATA[";  // "<![CDATA[" All output
    public static final String XML_AMPERSAND = "&amp;";          // '&'   All output
    /**
     * Attribute values are enclosed in '"' (see ATTRIBUTE_LEFT_DELIMITER), so a quote inside a
     * value must be written as this entity.
     */
    public static final String XML_QUOTE = "&quot;";          // '"'   Attribute output
    public static final String QUOTE = "\"";          // '"'   Attribute output

    //
    // Externalizable characters
    //
    public static final String NEWLINE = "\n";
    
    //
    // Character versions of strings.
    //
    public static final char LESS_THAN_CHAR = '<';
    /**
     * Char forms of the strings, needed where a compile-time char constant is required, such as
     * switch case labels.
     */
    public static final char GREATER_THAN_CHAR = '>';
    public static final char NEWLINE_CHAR = '\n';
    public static final char AMPERSAND_CHAR = '&';
    public static final char QUOTE_CHAR = '"';
}
