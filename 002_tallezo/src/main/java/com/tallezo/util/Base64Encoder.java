package com.tallezo.util;

/**
 * A utility class for encoding a String into Base 64 and decoding back again.
 */
public class Base64Encoder {

	/**
	 * The position of each character in this string is its 6-bit value. BASIS64 must keep 64
	 * distinct characters, all below 128, or the tables built below overflow or collide.
	 */
	private final static String BASIS64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private final static int    ASCII6  = 64;
	private final static int    ASCII7  = 128;

	private static char[]       chEncode;
	private static char[]       chDecode;

	static {
		chEncode = new char[ ASCII6 ];
		chDecode = new char[ ASCII7 ];
		int len = BASIS64.length();
		for( int i = 0; i < len; i++ ) {
			char ch = BASIS64.charAt( i );
			chEncode[ i ] = ch;
			// Characters not in BASIS64, '=' among them, keep the default 0 and decode like 'A'. A
			// character of 128 or above indexes past chDecode and throws.
			chDecode[ ch ] = (char)i;
		}
	}

	/**
	 * Decode a string from base 64 bit to 8 bit.
	 *
	 * @param input  The input string, minus any encapsulating quotes.
	 * @return The resulting string.
	 */
	public static String decode( String input ) {
		StringBuffer buffy = new StringBuffer();
		Base64Encoder.decode( input, buffy );
		return buffy.toString();
	}



	/**
	 * Decode the contents of the input string to a StringBuffer object.
	 *
	 * @param input  The string to be transformed.
	 * @param output StringBuffer encapsulating the resultant translated input.
	 */
	public static void decode( String input, StringBuffer output ) {
		int inlen = input.length();
		// The output never needs more room than the input, because every 4 characters yield at
		// most 3.
		char[] chOut = new char[ inlen ];
		int ipos = 0;
		int opos = 0;

		// Full blocks are taken only while more than four characters remain, so the last block,
		// the only one that may carry '=', is handled below. Input length should be a multiple of
		// four, because a remainder of one to three characters is not decoded.
		while( inlen > 4 ) {
			decode4to3( input, chOut, ipos, opos );
			ipos += 4;
			opos += 3;
			inlen -= 4;
		}
		if( inlen == 4 ) {
			// Checking the end of the whole input is the same as checking the last block, because
			// that block ends the input.
			if( input.endsWith( "==" ) ) {
				decode4to1( input, chOut, ipos, opos );
				opos++;
			} else if( input.endsWith( "=" ) ) {
				decode4to2( input, chOut, ipos, opos );
				opos += 2;
			} else {
				decode4to3( input, chOut, ipos, opos );
				opos += 3;
			}
		}

		output.append(new String(chOut, 0 ,opos));
	}


	/**
	 * Encode a string
	 *
	 * @param input String to encode.
	 * @return Base 64 representation of the contents.
	 */
	public static String encode( String input ) {
		StringBuffer buffy = new StringBuffer();
		Base64Encoder.encode( input, buffy );
		return buffy.toString();
	}


	/**
	 * Encode the contents of the string
	 *
	 * @param input  The string to encode
	 * @param output The stringbuffer to append the encoding to
	 */
	public static void encode( String input, StringBuffer output ) {
		int inlen = input.length();
		// This covers the padded length. For 4 input characters it gives 4 * 4 / 3 + 4 = 9 slots,
		// of which 8 are used.
		char[] chOut = new char[ ( 4 * inlen / 3 + 4 ) ];
		int ipos = 0;
		int opos = 0;

		for(;;) {
			if( inlen < 3 ) {
				// encode the padded remainder and finish
				switch( inlen ) {
					case 1:
						encode1to4( input, chOut, ipos, opos );
						opos += 4;
						break;
					case 2:
						encode2to4( input, chOut, ipos, opos );
						opos += 4;
						break;
					default:
						break;
				}
				output.append(new String(chOut, 0 , opos));
				return;
			}
			// For example, "Man" (77, 97, 110) packs to 0x4D616E, whose 6-bit groups 19, 22, 5 and
			// 46 give "TWFu".
			encode3to4( input, chOut, ipos, opos );
			ipos += 3;
			opos += 4;
			inlen -= 3;
		}
	}


	/**
	 * Append a quote and braces to the string and escape every quote,
	 * brace and backslash with a backslash.
	 *
	 * @param strValue String to escape
	 * @return The escaped string
	 */
	public static String slashify( String strValue ) {
		StringBuffer buffy = new StringBuffer( strValue );
		Base64Encoder.slashify( buffy );
		return buffy.toString();
	}


	/**
	 * Append a quote and braces to the buffer and escape every quote,
	 * brace and backslash in it with a backslash.
	 *
	 * @param contents The string buffer that is modified in place.
	 */
	public static void slashify(StringBuffer contents) {
		// The loop also escapes the quote and braces appended here, so "a" becomes a\"\{\}.
		contents.append("\"{}");
		for (int i = 0; i < contents.length(); i++) {
			char current = contents.charAt(i);
			if (current == '"' || current == '{' || current == '}' || current == '\\') {
				// The insert shifts the current character to i + 1, and the loop reads the length
				// again on every pass as the buffer grows.
				contents.insert(i, '\\');
				i++; // skip over the escaped char in the outer loop
			}
		}
	}


	//////////
	// helper routines
	//////////

	private static void decode4to3(String input, char[] chOut, int ipos, int opos) {
    	int pos = 0;
        int i = 0;
		int b32 = 0;
		// Four 6-bit values fill the low 24 bits, and the three bytes are then written last first.
		for( i = ipos; i < ipos + 4; i++ ) {
			pos = chDecode[ input.charAt( i ) ];
			b32 <<= 6;
			b32 |= pos;
		}
		for( i = 2; i >= 0; i-- ) {
			chOut[ opos + i ] = (char)(b32 & 0xff);
			b32 >>= 8;
		}
	}


	/**
	 * The two bytes come from 16 of the 18 bits in the first three characters; the low 2 bits of
	 * the third character are padding.
	 */
	private static void decode4to2(String input, char[] chOut, int ipos, int opos) {
		int pos1 = chDecode[input.charAt(ipos)];
		int pos2 = chDecode[input.charAt(ipos+1)];
  		int pos3 = chDecode[input.charAt(ipos+2)];
  		chOut[ opos ] = (char)( pos1 << 2 | pos2 >> 4 );
  		chOut[ opos + 1 ] = (char)( ( pos2 & 0xf ) << 4 | pos3 >> 2 );
	}


	/**
	 * The single byte is the first character's 6 bits followed by the top 2 bits of the second.
	 */
	private static void decode4to1(String input, char[] chOut, int ipos, int opos) {

        int pos1 = chDecode[input.charAt(ipos)];
		int pos2 = chDecode[input.charAt(ipos+1)];
  		chOut[ opos ] = (char)( pos1 << 2 | pos2 >> 4 );
 	}


	private static void encode3to4(String input, char[] chOut, int ipos, int opos) {
   		int b32 = 0;
		int i = 0;
		// Shifts of 18, 12, 6 and 0 pick the four 6-bit groups, highest first.
		int j = 18;
		for( i = ipos; i < ipos + 3; i++ ) {
			b32 <<= 8;
			b32 |= (byte)input.charAt(i) & 0xff;
		}
		for( i = 0; i < 4; i++ ) {
			chOut[ opos + i ] = chEncode[ ( b32 >> j ) & 0x3f ];
			j -= 6;
		}
	}


	/**
	 * Two bytes make 16 bits, giving three characters whose last two bits are zero, followed by
	 * one '='.
	 */
	private static void encode2to4(String input, char[] chOut, int ipos, int opos) {
    	chOut[ opos ] = chEncode[ ( (byte)input.charAt( ipos ) ) >> 2 & 0x3f ];
 		chOut[ opos + 1 ] = chEncode[ ( (byte)( input.charAt( ipos ) & 0x3 ) ) << 4 | ( (byte)input.charAt( ipos + 1 ) >> 4 & 0xf ) ];
    	chOut[ opos + 2 ] = chEncode[ ( (byte)input.charAt( ipos + 1 ) & 0xf ) << 2 ];
	    chOut[ opos + 3 ] = '=';
	}


	/**
	 * One byte gives two characters and two '=' signs, so "M" encodes to "TQ==".
	 */
	private static void encode1to4(String input, char[] chOut, int ipos, int opos) {
  		chOut[ opos ] = chEncode[ ( (byte)input.charAt( ipos ) ) >> 2 & 0x3f ];
    	chOut[ opos + 1 ] = chEncode[ (byte)( ( input.charAt( ipos ) & 3 ) ) << 4 ];
		chOut[ opos + 2 ] = '=';
    	chOut[ opos + 3 ] = '=';
	}

}
