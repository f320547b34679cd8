package com.tallezo.util;

import java.io.IOException;
import java.io.Writer;

public class DotMEncoder {

	public static String decode(String input)
	{

		return Base64Encoder.decode(input);
	  
	}

	public static String encode(String input)
	{
	  return Base64Encoder.encode(input);
	}


	public static void encode(char[] input, int numChars, Writer destination) {
	try {
		// numChars must not exceed input.length, and only that prefix is encoded.
		destination.write(encode(new String(input, 0, numChars)));
	} catch (IOException ioe) {}
	}
	
}
