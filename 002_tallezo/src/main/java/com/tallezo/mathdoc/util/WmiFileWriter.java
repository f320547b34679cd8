package com.tallezo.mathdoc.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * This class provides a mechanism for a FileWriter object to be aware
 * of the filename to which it is writing
 */
public class WmiFileWriter extends FileWriter implements WmiNamedWriter {

    private String superFilename;
    
    public WmiFileWriter(String filename) throws IOException {
        super(filename);
        // The name is kept as given, so a relative name stays relative; the File constructor
        // stores an absolute path instead.
        superFilename = filename;
    }

    public WmiFileWriter(File file) throws IOException {
        super(file);
        superFilename = file.getAbsolutePath();
    }
    
    /**
     * {@inheritDoc}
     */
    public String getFilename() {
        return this.superFilename;
    }

}
