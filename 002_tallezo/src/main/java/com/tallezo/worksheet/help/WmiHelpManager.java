package com.tallezo.worksheet.help;

/**
 * Entry point for help requests. This program ships no help system, so a request for a
 * help page names the topic that could not be shown.
 */
public class WmiHelpManager
{
    private static WmiHelpManager instance = null;

    private WmiHelpManager()
    {
    }

    public static synchronized WmiHelpManager getInstance()
    {
        if (instance == null)
        {
            instance = new WmiHelpManager();
        }
        return instance;
    }

    /**
     * @param topic the help topic, e.g. "worksheet, cloud, overview"
     */
    public void displayHelpPage(String topic)
    {
        System.err.println("No help system installed; help page not shown: " + topic);
    }
}
