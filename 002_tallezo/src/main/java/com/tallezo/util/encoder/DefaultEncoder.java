package com.tallezo.util.encoder;

import com.tallezo.util.encoder.codepage.AbstractCodePage;

/**
 * Encoder for iso-8859-1.  Converting to unicode is a pass-through;
 * converting from unicode maps common general punctuation characters
 * to their ASCII equivalents.
 */
public class DefaultEncoder extends AbstractStringEncoder{
	/**
	 * Low and high bouds of the general punctuation range of unicode
	 * characters.
	 */
	private static final char PUNCTUATION_LOWER_BOUND = (char)0x2000;
	private static final char PUNCTUATION_UPPER_BOUND = (char)0x206F;
	
	/**
	 * Highest character of the iso-8859-1 character set
	 */
	private static final char ASCII8 = (char)0x00FF;
	
	/**
	 * Maps unicode dash characters to the ASCII '-'
	 */
	private static final char[] MINUS = {
		(char)0x2010,
		(char)0x2012,
		(char)0x2013
	};
	
	/**
	 * Maps unicode single-quote characters to the ASCII '\''
	 */
	private static final char[] SINGLE_QUOTE = {
		(char)0x2018,
		(char)0x2019,
		(char)0x201B,
		(char)0x2032
	};

	/**
	 * Maps unicode double-quote characters to the ASCII '\"'
	 */
	private static final char[] DOUBLE_QUOTE = {
		(char)0x201C,
		(char)0x201D,
		(char)0x201F,
		(char)0x2033,
		(char)0x2036
	};

	/**
	 * Used to change unicode characters 0x2000-0x206F to ascii equivalents.
	 * Pairs of source character followed by replacement character.
	 */
	private static final char[] MISC_MAPPING = {
		(char)0x2024, (char)0x002E,
		(char)0x201A, (char)0x002C,
		(char)0x2035, (char)0x0060,
		(char)0x2039, (char)0x003C,
		(char)0x203A, (char)0x003E,
		(char)0x204E, (char)0x002A,
		(char)0x2052, (char)0x0025,
		(char)0x2053, (char)0x007E,
		(char)0x2044, (char)0x002F

	};

	/**
	 * Constructor.
	 */
	public DefaultEncoder(){
		// getPageRefs() returns null, so no Mapping is built or cached for this name.
		super("iso8859-1");
	}
          
    /**
     * Converts a unicode string into the given encoding scheme.
     *
     * @param value the unicode string to convert.
     *
     * @return the encoded representation of the string.
     */
    @Override
    public String fromUnicode(String value) {
        boolean conversion = false;
        int size = value.length();
        char[] encoding = new char[size];
        
        for (int i = 0; i < size; ++i) {
            char ch = value.charAt(i);
			// Characters up to 0xFF are kept unchanged.
			if (ch <= ASCII8) {encoding[i] = ch; continue;}
			
			// Any character above 0xFF forces a new string, even when it is left unchanged;
			// characters outside the punctuation range or not listed stay as they are. The output
			// is always as long as the input.
			conversion = true;
            /* Implementing mapping for range 0x2000-0x206F (General Punctuation) */
			if (PUNCTUATION_LOWER_BOUND <= ch && ch <= PUNCTUATION_UPPER_BOUND)
			{
				if (contains(MINUS, ch)) ch = '-';
				else if (contains(SINGLE_QUOTE, ch)) ch = '\'';
				else if (contains(DOUBLE_QUOTE, ch)) ch = '"';
				else
				{
					// MISC_MAPPING holds source and replacement pairs, hence the step of 2; 0x2039
					// becomes '<'.
					for(int j=0; j < MISC_MAPPING.length; j+=2)
					{
						if (ch == MISC_MAPPING[j]) {ch = MISC_MAPPING[j+1]; break;}
					}
				}
			}
            encoding[i] = ch;
        }
        // When nothing is above 0xFF, the input string itself is returned.
        return (conversion ? new String(encoding) : value);
    }
    
    /**
     * Simplifies lookup of a character in a collection of 
     * characters.
     */
    public boolean contains(char[] set, char value)
    {
    	boolean found = false;
    	for (int i=0; i < set.length; i++)
    	{
    		if (set[i] == value) {found = true; break;}
    	}
    	return found;
    }
    /**
	 * Returns the collection of code pages that are associated with this
	 * encoding.
	 *
	 * @return null since there are no code pages associated with a null encoding.
	 */
	protected AbstractCodePage[] getCodePages(){
		return (AbstractCodePage[])null;
	}
	
	
	/**
     * Converts a string from the given encoding scheme into a
     * unicode string.
     *
     * @param value the string to convert.
     *
     * @return the unicode representation of the string.
     */
    @Override
    public String toUnicode(String value){
        return value;
    }
    
    /**
     * Indicates whether the StringEncoder object deals with single
     * byte encoding values or double byte encoding values.
     * 
     * @return AbstractStringEncoder.SINGLE_BYTE
     */
    @Override
    public int getType()
    {
    	return AbstractStringEncoder.SINGLE_BYTE;
    }

    /**
     * Returns the collection of code pages that are associated with this
     * encoding.
     *
     * @return null since there are no code pages associated with 
     *         a null encoding.
     */
    @Override
    protected String[] getPageRefs(){
        return (String[])null;
    }
    
}
