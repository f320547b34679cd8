package com.tallezo.util;

import java.io.InputStream;

/**
 * This class converts by making a string XML entity safe. Note that
 * the string conversion uses the conversion literal "xmlsafe:" and supports
 * arguments.
 * 
 * The following argument is supported:
 *		<li>"escape-only"--this leaves the standard entities (&amp;, &quot;, &lt;, &gt;, &apos;)
 *        unconverted and only escapes control characters.
 * 
 * As well the default behavior (no arguments) makes a string "XML EntitySafe".
 */
public class XMLSafeStringConversion implements ConversionStyle {

	/**
	 * Identifies if the standard entities should be converted
	 */
	private boolean convertStandardEntities = true;
	
	 /**
     * Returns the class ID
     *
     * @return A string representing the ID.
     */
    public String getConversionSchemeID() {
		return "xmlsafe:";
	}
    
	/**
	 * This constructor exists solely for the purpose
	 * of using the factory methods for loading instances.
	 */
	public XMLSafeStringConversion() {
		// Do nothing
	}

	/**
	 * This is explicitly a synonym for the construct methods
	 */
	public ConversionStyle createWithArgument(String argument) {
		return new XMLSafeStringConversion(argument);
	}
	
	public XMLSafeStringConversion(String argument) {
		// The argument must not be null. Any value other than "escape-only" keeps the full
		// conversion.
		if (argument.equals("escape-only"))
			convertStandardEntities = false;
	}
	/**
	 * @see com.tallezo.util.ConversionStyle#convert(Object, String)
	 */
	public Object convert(Object source, String targetFormat)
			throws ConversionException, IllegalArgumentException {
		// "string" and "xml" are matched ignoring case, but "java.lang.String" must match exactly.
		if (targetFormat.equalsIgnoreCase("string") || targetFormat.equalsIgnoreCase("xml") || 
			targetFormat.equals("java.lang.String")) {
			if ((source instanceof String)) {
				try {
					String result = null;
					StringBuffer buf = new StringBuffer((String)source);
					char x;
					// First replace all those ampersands with '&amp;'
					for (int i=0; i<buf.length(); i++) {

						// The '&' pass runs before the other entities are inserted, so the '&'
						// inside "&quot;" and the others is never escaped again. After a
						// replacement the loop goes on at i+1, inside "&amp;", which holds no '&'.
						// Example: "a&b" becomes "a&amp;b".
						if ((x = buf.charAt(i)) == '&' && convertStandardEntities) 
							buf.replace(i,i+1, "&amp;");
					}
					
					// Now all the remaining entities                        
					for (int i=0; i<buf.length(); i++) {
						// Entity text inserted here holds none of the characters tested below, so
						// scanning on into it leaves it unchanged.
						x = buf.charAt(i);
						if ((x == '\"') && convertStandardEntities) 
							buf.replace(i,i+1, "&quot;");
					
						else if ((x == '<') && convertStandardEntities) 
							buf.replace(i,i+1, "&lt;");							
						
						else if ((x == '>') && convertStandardEntities) 
							buf.replace(i,i+1, "&gt;");							

						else if ((x == '\'') && convertStandardEntities) 
							buf.replace(i,i+1, "&apos;");							

						else if (x == '\0') {
							// NUL characters are removed, not encoded.
							buf.deleteCharAt(i);
							// Re-examine the character that moved into this position
							i--;
						}
						
						else if (x == '\b') 
							buf.replace(i,i+1, "&#8;");
						
						else if (x == '\f') 
							buf.replace(i,i+1, "&#12;");
						
						else if (x == '\n') 
							buf.replace(i,i+1, "&#10;");

						else if (x == '\r') 
							buf.replace(i,i+1, "&#13;");

						else if (x == '\t') 
							buf.replace(i,i+1, "&#9;");
					}
					result = buf.toString();
					
					return result;
				} catch (Exception e1) {
					// Any failure while converting is wrapped. The two IllegalArgumentExceptions
					// below are thrown outside this try.
					throw new ConversionException(e1);
				}
			} else
				throw new IllegalArgumentException
				("com.tallezo.util.XMLSafeStringConversion: " +
				 "only supports String source");
		} else
			throw new IllegalArgumentException
			("com.tallezo.util.XMLSafeStringConversion: " +
			 "only supports String or XML output");
	}

	/**
	 * Inputstreams are not supported by this object. There are no reasonable
	 * conversions provided
	 */
	public Object convert(InputStream source, String targetFormat) throws IllegalArgumentException {
		throw new IllegalArgumentException
			("com.tallezo.util.XMLSafeStringConversion: does not support InputStreams");
	}

}
