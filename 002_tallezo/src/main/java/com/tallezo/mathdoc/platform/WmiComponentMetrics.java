package com.tallezo.mathdoc.platform;

/**
 * Sizes shared by the platform's components.
 */
public class WmiComponentMetrics
{
    /**
     * The status bar is never lower than this, in pixels, even when it holds nothing.
     */
    public static final int STATUS_BAR_MINIMUM_HEIGHT = 20;
}
