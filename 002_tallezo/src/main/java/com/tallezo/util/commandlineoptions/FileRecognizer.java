package com.tallezo.util.commandlineoptions;

/**
 * Decides which of the command line arguments that are no options name files
 * that CommandOptionParser collects.
 */
public interface FileRecognizer {

    /**
     * @param fileName a command line argument that is no option.
     * @return true if the argument names a file to collect.
     */
    public boolean isValidFile(String fileName);
}
