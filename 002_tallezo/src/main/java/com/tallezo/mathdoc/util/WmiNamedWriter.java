package com.tallezo.mathdoc.util;

/**
 * Just like a writer, only knows what it's file name is. 
 */
public interface WmiNamedWriter {
    /**
     * The file name as recorded by the implementation.
     */
    public String getFilename();
}
