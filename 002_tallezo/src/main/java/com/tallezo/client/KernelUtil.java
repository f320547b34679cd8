/*
 * Reads and writes the byte framing used on kernel streams: outgoing text is one byte per char
 * followed by a zero byte, integers are four big-endian bytes, and incoming text is a four-byte
 * length followed by that many bytes, each mapped to a char in 0..255.
 */
package com.tallezo.client;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

public class KernelUtil  {

	private static final int MAX_ASCII =  255;
	private static PrintWriter out = null;
	private static BufferedReader in = null;

	public static void setOutIn ( PrintWriter printWriter, BufferedReader reader )
	{
		KernelUtil.out = printWriter;
		KernelUtil.in = reader;
	}
	
	public static void writeText(OutputStream os, String s) throws IOException
	{
    	// Keeps only the low 8 bits of each char and appends a terminating zero, so "ab" goes out
    	// as the 3 bytes 'a', 'b', 0.
    	byte[] b = new byte[s.length() + 1];
		for (int i=0; i < s.length(); i++)
		{
			b[i] = (byte)s.charAt(i);
			
		}
		b[s.length()] = 0;
		os.write(b);
		os.flush( );
		
	}

	public static void writeText(OutputStream os, char[] ch) throws IOException
	{
		byte[] b = new byte[ch.length + 1];
		for (int i=0; i < ch.length; i++)
		{
			b[i] = (byte)ch[i];
		}
		b[ch.length] = 0;
		os.write(b);
		os.flush( );
		
	}
	
	public static void writeInt(OutputStream os, int i) throws IOException
    {
    	// Most significant byte first: 258 is written as 0, 0, 1, 2.
    	byte[] b = {(byte)(i >> 24), (byte)(i >> 16), (byte)(i >> 8), (byte)i};
        os.write(b);
        os.flush( );

    }
    
    public static void writeByte(OutputStream os, int i) throws IOException
    {
    	// Writes only the low 8 bits and, unlike the other writers, does not flush.
    	os.write((byte)i);
    }
    
    public static int readInt(InputStream is) throws IOException
    {
		int b1 = readByte(is);
		int b2 = readByte(is);
		int b3 = readByte(is);
		int b4 = readByte(is);
		// InputStream.read returns -1 at end of stream, and OR-ing the four values is negative
		// exactly when any of them is -1.
		if ((b1 | b2 | b3 | b4) < 0)
		{
			throw new EOFException();
		}
		
		return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
	}
	
	public static int readByte(InputStream is) throws IOException
	{
		return is.read();
	}

	private static int BUFSIZE = 2048;
	
	// reads a length-prefixed block of bytes, mapping each byte to a char in 0..255
	public static char[] readText(InputStream is) throws IOException
	{
		byte[] buf = new byte[BUFSIZE]; // one per call: each kernel's socket thread reads at once
		int byteCount = readInt(is);
		if (byteCount < 0)
		{
			throw new IOException("Invalid text length: " + byteCount);
		}
		
		// grow the result as bytes arrive rather than trusting the prefix up front
		char[] theChars = new char[Math.min(byteCount, BUFSIZE)];
		
		int readBytes = 0;
		int charIndex = 0;
		while (readBytes < byteCount)
		{
			int max = BUFSIZE;
			// Never asks for more than the bytes still owed, so data after this block stays in the
			// stream.
			if (byteCount - readBytes < max) max = byteCount - readBytes;
			int count = is.read(buf, 0, max);
			if (count < 0)
			{
				throw new EOFException();
			}
			if (charIndex + count > theChars.length)
			{
				theChars = growChars(theChars, charIndex, charIndex + count, byteCount);
			}
			for (int i=0; i < count; i++)
			{
				// A byte above 127 sign-extends to a char in 0xFF80..0xFFFF, and XOR with 65280
				// (0xFF00) clears the high byte: byte 0xE9 becomes char 0x00E9.
				if ((char)buf[i] > MAX_ASCII)
				{
					theChars[charIndex++] = (char)(65280 ^ buf[i]);
				} else {
					theChars[charIndex++] = (char)buf[i];
				}
			}
			readBytes += count;
			
		}
				
		// The length equals byteCount, because growth is capped at byteCount and all byteCount
		// chars are filled; a zero length gives an empty array.
		return theChars;
	}

	private static char[] growChars(char[] chars, int used, int needed, int limit)
	{
		long doubled = (long)chars.length * 2;
		// Doubles, but at least to the needed size and at most to the declared total, in long so
		// doubling cannot overflow; for byteCount 5000 with full reads the sizes go 2048, 4096,
		// 5000.
		int newSize = (int)Math.min((long)limit, Math.max(doubled, (long)needed));
		char[] grown = new char[newSize];
		System.arraycopy(chars, 0, grown, 0, used);
		return grown;
	}
}
