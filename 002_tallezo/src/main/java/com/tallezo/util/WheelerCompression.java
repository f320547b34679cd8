package com.tallezo.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class implements Wheeler Compression.
 */
public class WheelerCompression {
    /**
     * Size of the prediction table. It must stay a power of two, since slingHash masks with
     * HASH_TABLE_SIZE - 1 to keep every index in 0..4095.
     */
    private static final int HASH_TABLE_SIZE = 4096;
    /**
     * Six-bit groups 0..63 are written as ':'..'y'. These are all printable ASCII, and none falls
     * in the end-mark range '0'..'9' that decompress checks for.
     */
    private static final char BYTE_OFFSET = ':';
    /**
     * The end mark is a digit '1'..'6' holding the bit count of the last group.
     */
    private static final char END_MARK_OFFSET = '0';
    
    /**
     * Shifts the old hash left four bits, adds the byte and keeps the low 12 bits, so the result
     * depends only on the last three bytes. Example: hash 0x123 and byte 0x41 give 0x1230 + 0x41 =
     * 0x1271, masked to 0x271. Both directions must hash the same byte values in the same order.
     */
    private static int slingHash(int x, int hash) {
        int runTot;
        
        runTot = hash << 4;
        runTot += (long )x;
        
        hash = runTot & (HASH_TABLE_SIZE - 1);
        
        return hash;
    }
    
    /**
     * Compress the given input stream into a string.  This wrapper function
     * simply creates a buffer to pass to the actual compression routine.
     * 
     * @param data the input stream to compress
     * @return the compressed string
     */
    public static String compress(InputStream data) {
        StringBuffer buffy = new StringBuffer();
        compress(data, buffy);
        return buffy.toString();
    }
    
    /**
     * Each input byte costs one flag bit. The bit is 0 when the byte equals the table's prediction
     * for the current hash; otherwise it is 1, followed by the byte's eight bits, lowest first.
     * Bits are packed six to an output character. Empty input produces "1:".
     */
    public static void compress(InputStream input, StringBuffer output) {
        WheelerOutStream nStream = new WheelerOutStream(input, output);
       	int i=0, c=0;				// loop counter and current char
       	int hash=0;    				// hash is a hash of preceding characters */
        char[] table = new char[HASH_TABLE_SIZE];
       	int uc=0;				// the character seen
       	int bit=0;                 // bit position within current output byte
       	int byt=0;                 // partially filled current output byte
       	int nb=0;
       	int j=0;

      	// initialize
       	for(i=0; i<HASH_TABLE_SIZE; i++)
       	    table[i]='\0';
       	
       	// keep scanning until input is exhausted
       	hash = 0;
       	// bit is the mask for the next free slot in byt, and a group is full once it reaches 64.
       	bit = 1;
       	byt = 0;
       	// A read failure ends the scan early, and the output is still terminated as if the input
       	// had ended there.
       	try {
           	while((c = nStream.read()) != -1) {
           	   	uc = c;
           	   	if(table[hash] != uc) {
           	   		// current char is different than what we expected to see
           	   		table[hash] = (char )uc;	// so update table
           	   		byt |= bit;			// and set current bit to 1
           	   		/* increment bit */
           	   		bit <<=1;
           	   		if(bit == 64) {
           	   			/* next char accruing */
           	   			nStream.outputChar((char )(BYTE_OFFSET + byt));
           	   			bit = 1;
           	   			byt = 0;
           	   		}
           	   		// now output this character by cycling through 8 bits
           	   		for(i=0; i<8; i++) {
           	   			/* output a bit for each bit in char */
           	   			if((uc & 1)>0) {
           	   				/* if output bit is 1 */
           	   				byt |= bit;
           	   			}
           	   			/* and adjust current bit */
           	   			bit<<=1;
           	   			if(bit == 64) {
           	   				/* normal case, make char, prepare next */
           	   				nStream.outputChar((char )(BYTE_OFFSET + byt));
           	   				bit = 1;
           	   				byt = 0;
           	   			}
           	   			/* shift down for each output bit */
           	   			uc >>=1;
           	   		}
           	   	} else {
           	       	/* current char was same as expected */
           	       	bit<<=1;            /* increment bit */
           	       	if(bit == 64) {
           	       		/* next char accruing */
           	       		nStream.outputChar((char )(BYTE_OFFSET + byt));
           	       		bit = 1;
           	       		byt = 0;
           	       	}
           	   	}
           	   	
           	   	/* compute new hash */
           	   	hash = slingHash(c, hash);
           	}
       	} catch(IOException e) {
       	    // ignore this; if fact, we shouldn't even see it
       	}

       	/* get number of bits in final byte */
       	j = bit;
       	// nb is the bit length of bit: 1 when no bits are pending, and k + 1 after k pending bits.
       	// Because bit is 1..32 here, nb is 1..6.
       	nb = 0;
       	while(j != 0) {
       		nb++;
       		j >>=1;
       	}

       	/* output final character and its bit count */
       	nStream.outputChar((char )(END_MARK_OFFSET + nb));
       	// bit is at least 1 here, so the final group character is always written, even when it
       	// holds no bits.
       	if(bit != 0) {
       		nStream.outputChar((char )(BYTE_OFFSET + byt));	/* output byte */
       		bit = 1;					/* reset bits within byte */
       		byt = 0;
       	}
    }    
    
    public static ByteArrayOutputStream decompress(String data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        decompress(data, out);
        return out;
    }
    
    /**
     * Reverses compress. A 0 bit emits the table's prediction, and a 1 bit starts an eight-bit
     * literal that also updates the table. Decoding stops when no character can be read, or after
     * the bit count given by the end mark.
     */
    public static void decompress(String data, ByteArrayOutputStream output) {
        data = data.trim();
        WheelerInStream inStream = new WheelerInStream(data);
    	int i=0;				// loop counter and current char
    	int bit=0;                 // bit position within current output byte
    	int hash=0;    				// hash is a hash of preceding characters
    	int c=0;				// the character seen
    	int b=0;                   // number of bits left to be filled to complete byte
        long totalBits = 0;
        char[] table = new char[HASH_TABLE_SIZE];
    	int byt=0;                 // current partial byte being accrued

    	// initialize
    	for(i=0; i<HASH_TABLE_SIZE; i++)
    	    table[i]= '\0';
    	
    	// keep scanning until input is exhausted
    	hash = 0;
    	// 6 means the current character is used up, so the first pass reads a new one.
    	bit = 6;
    	b = 0;
    	// -1 means no end mark has been seen yet, so the loop can only reach 0 after an end mark
    	// sets a small count.
    	totalBits = -1;

    	while(totalBits != 0) {
    		// read a character
    	    if(bit == 6) {
    	        // bring in new character
    	        if(!inStream.inputChar())
    	            return;
    	        
    	        c = inStream.m_currentChar;
    	        
    	        // look for end of input
    	        if(c >= END_MARK_OFFSET && c < (END_MARK_OFFSET + 10)) {
	               totalBits = c - END_MARK_OFFSET - 1; /* completed, set number of bits still to process */
	               continue;
    	        }
    	        bit = 0;
    	        // Valid group characters map to 0..63 here.
    	        c -= BYTE_OFFSET;		/* normal case, start cycling */
    	    }

    	    // we have a character.  Process its bits.
    	    if(b > 0) {
    	        // if this literal character is not yet complete, bit-twiddle it
    	        byt |= ((c & 1) << (8 - b));
    	        // Literal bits arrive lowest first: with b = 8 the bit lands in bit 0, and with b
    	        // = 1 in bit 7.
    	        if(--b == 0) {
    	            // we're now done with this character; output it
    	            output.write((byte )byt);
	               	// Only literals update the table, matching compress, which writes the table
	               	// only on a mismatch.
	               	table[hash] = (char)byt;
	               	hash = slingHash(byt, hash);
    	        }
    	    } else {
	           if((c & 1) > 0) {
	               // if this is a literal character, start the bit-assembly process
	               byt = 0;
	               b = 8;
	           } else {	
	               // otherise we just reregurgitate the previous character
	               byt = table[hash];
	               // The prediction is written without touching the table, which already holds it.
	               output.write((byte )byt);
  	               hash = slingHash(byt, hash);
	           }
    	    }

    	    // advance to next bit in current character
    	    c>>=1;
    	    bit++;
    	    --totalBits;
    	}
    }
    
    /**
     * Reads compressed text, skipping unsupported characters and decoding backslash escapes.
     */
    private static class WheelerInStream {
        private String m_data;
        protected char m_currentChar;
        private int m_index;
        
        WheelerInStream(String data) {
            m_data = data;
            m_currentChar = '\0';
            m_index = 0;
        }
        
        /**
         * Returns false at end of data. Spaces are kept, but tabs, carriage returns, newlines and
         * anything above '~' are skipped.
         */
        private boolean getch() {
            boolean ret = false;
            
            do {
	            if(m_index < m_data.length()) {
	                m_currentChar = m_data.charAt(m_index++);
	                ret = true;
	            } else {
	                ret = false;
	            }
                
                // Discard new-line characters and unsupported (out of range) characters.
                // If we find this end-of-line character, we will continue looking.
            } while(ret && (m_currentChar == '\n' || (m_currentChar < ' ') || (m_currentChar > '~')));

            return ret;
        }
        
        /**
         * This method acts sort of like the C getch() function but provides
         * character escaping support.
         * 
         * The following escape sequences are defined:
         * \DQ - double quote (")
         * \\  - backslash
         * \n  - newline
         * \DDD  - ASCII codepoint in octal (.e.g:  \101 = A) 
         * 
         * @return true if a valid character was read other than the end-of string.
         */
        protected boolean inputChar() {
            char ch = '\0';
            StringBuffer buffer = new StringBuffer("000");
            boolean escaped = false;
            
            while(getch()) {
                ch = m_currentChar;
                
                if(escaped) {
                    escaped = false;
                    
                    if(Character.isDigit(m_currentChar)) {
                        // the next three characters must be digits.
                        // Create an octal string from them and parse it.
                        buffer.setCharAt(0, m_currentChar);
                        // Only the first digit is checked. If the next two are not octal digits,
                        // parseInt throws NumberFormatException. The escape always takes exactly
                        // three characters.
                        if(!getch())
                            return false;
                        
                        buffer.setCharAt(1, m_currentChar);
                        if(!getch())
                            return false;
                        
                        buffer.setCharAt(2, m_currentChar);
                        
                        // parse the buffer as an octal number
                        int nOctal = Integer.parseInt(buffer.toString(), 8);
                        
                        m_currentChar = (char )nOctal;
			            // An escaped carriage return is read as a newline.
			            if(m_currentChar == '\r')
			                m_currentChar = '\n';
                        
                        return true;
                    } else if(ch == 'n') {
                        // newline
                        m_currentChar = '\n';
                        return true;
                    } else if(ch == '+') {
                        // this is a "do nothing" character escape.
                        // just fetch the next character and continue.
                        continue;
                    }
                    
                    // Any other escaped character stands for itself, so a backslash or double
                    // quote can be escaped.
                    m_currentChar = ch;
                    return true;
                } else if(ch == '"') {
                    // An unescaped double quote ends the input, as if the data were exhausted.
                    return false;
                } else if(ch == '\\') {
                    escaped = true;
                    continue;
                } else {
                    m_currentChar = ch;
                    return true;
                }
            }
            
            return false;
        }
    }
    
    private static class WheelerOutStream {
        private InputStream m_data;
        private StringBuffer m_out;
        
        WheelerOutStream(InputStream data, StringBuffer output) {
            m_data = data;
            m_out = output;
        }
        
        /**
         * This method acts sort of like the C putc() function but provides
         * character escaping support.  Any characters outside of the
         * normal printable range are automatically escaped as octal. 
         */
	    protected void outputChar(char ch) {
	        // Characters below 32 or above '~' are written as a backslash and their octal code,
	        // e.g. 127 as \177.
	        if((ch < 32) || (ch > '~')) {
	            String strOctal = Integer.toOctalString(ch);
	            m_out.append('\\' + strOctal);
	        } else {
	            m_out.append(ch);
	        }
	    }
  
        protected int read() throws IOException {
            return m_data.read();
        }
    }
}
