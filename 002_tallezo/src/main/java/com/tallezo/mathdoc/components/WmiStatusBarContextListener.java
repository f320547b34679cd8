package com.tallezo.mathdoc.components;

/**
 * OVERVIEW
 *
 * A listener that is notified whenever the status bar context changes.
 *
 */
public interface WmiStatusBarContextListener {

    /**
     * Notify the listener that the current context state has changed.
     */
    public abstract void notifyContextStatusChange();

}
