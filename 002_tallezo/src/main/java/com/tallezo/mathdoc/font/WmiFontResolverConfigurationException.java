/*
 * Checked exception whose only state is the message handed to Exception.
 */
package com.tallezo.mathdoc.font;

public class WmiFontResolverConfigurationException extends Exception {
    public WmiFontResolverConfigurationException(String message) {
        super(message);
    }
}
