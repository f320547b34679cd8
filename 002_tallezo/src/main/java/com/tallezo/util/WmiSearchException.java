package com.tallezo.util;

/**
 * Carries an exception raised while a SearchAlgorithms search walks the
 * nodes through the search; the caller reads it back with
 * getOriginatingException().
 */
public class WmiSearchException extends WmiException {

    private static final String SEARCH_FAILED = "Search failed";

    /**
     * @param e the exception that ended the search.
     */
    public WmiSearchException(Exception e) {
        super(SEARCH_FAILED, null, e);
    }
}
