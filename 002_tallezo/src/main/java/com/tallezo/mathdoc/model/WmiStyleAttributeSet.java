package com.tallezo.mathdoc.model;

/**
 * An attribute set that a document keeps as a named style (font or layout style).
 */
public interface WmiStyleAttributeSet extends WmiAttributeSet {

    /**
     * @return the name that the style is stored under, or null
     */
    public String getStyleName();
}
