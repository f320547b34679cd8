/*
 * Import action whose begin and end callbacks both do nothing with the parser or data.
 */
package com.tallezo.mathdoc.io;

public class WmiGenericIgnoreImportAction implements WmiImportAction
{

    public void beginAction(WmiImportParser parser, Object data)
    {
        // ignored
    }

    public void endAction(WmiImportParser parser, Object data)
    {
        // ignored
    }
}
