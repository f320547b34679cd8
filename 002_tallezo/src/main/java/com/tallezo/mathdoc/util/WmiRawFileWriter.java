/*
 * Writes characters to a file through a plain byte stream, one byte per char, and reports the
 * file's name through getFilename. Either constructor opens the stream at once, so the file is
 * created or truncated at construction. close flushes and then closes that stream.
 */
package com.tallezo.mathdoc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;

public class WmiRawFileWriter extends Writer implements WmiNamedWriter {
    private String superFilename = null;
    private FileOutputStream ostream = null;

    public WmiRawFileWriter(String filename) throws IOException {
        ostream = new FileOutputStream(filename);
        superFilename = filename;
    }

    public WmiRawFileWriter(File file) throws IOException {
        ostream = new FileOutputStream(file);
        superFilename = file.getAbsolutePath();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getFilename() {
        return superFilename;
    }

    /** 
     * {@inheritDoc}
     */
    public void close() throws IOException {
        ostream.flush();
        ostream.close();
    }

    /** 
     * {@inheritDoc}
     */
    public void flush() throws IOException {
        ostream.flush();
    }

    /** 
     * {@inheritDoc}
     */
    public void write(char[] cbuf, int off, int len) throws IOException { 
        //FileOutputStream writes by bytes not characters. This is wrong if you have utf8 characters
        // above 0x80.
        int length = len;
        byte[] writeBytes = new byte[length];
        for (int i =0; length > i; i++) {
            // The cast keeps only the low 8 bits of each char: 0xE9 is written as byte 0xE9, while
            // 0x20AC is written as 0xAC.
            writeBytes[i] = (byte)cbuf[i+off];
        }
        ostream.write(writeBytes);
    }
}
