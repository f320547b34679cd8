package com.tallezo.mathdoc.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * This class provides a mechanism for a FileWriter object to be aware
 * of the filename to which it is writing. The formatters hand it text already encoded by their
 * encoder, one char per byte, so each char is written as that byte (ISO-8859-1), whatever the
 * platform's default charset.
 */
public class WmiFileWriter extends FileWriter implements WmiNamedWriter {

    private String superFilename;
    
    public WmiFileWriter(String filename) throws IOException {
        super(filename, StandardCharsets.ISO_8859_1);
        // The name is kept as given, so a relative name stays relative; the File constructor
        // stores an absolute path instead.
        superFilename = filename;
    }

    public WmiFileWriter(File file) throws IOException {
        super(file, StandardCharsets.ISO_8859_1);
        superFilename = file.getAbsolutePath();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getFilename() {
        return this.superFilename;
    }

}
