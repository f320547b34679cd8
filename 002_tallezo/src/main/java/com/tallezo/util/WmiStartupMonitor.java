package com.tallezo.util;

/**
 * Shows the progress of the start of the program; WmiStartup reports to the
 * monitor set with WmiStartup.setStartupMonitor.
 */
public interface WmiStartupMonitor {

    /**
     * @param percentDone the estimated part of the start done, in percent.
     */
    public void showProgress(int percentDone);
}
