/*
 * Gives the base toggle-entry-mode command its label key and the Greek entry mode held by the
 * context manager.
 */
package com.tallezo.mathdoc.controller.edit;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.Wmi2DEntryMode;

public class WmiToggleGreekMode extends WmiToggleEntryModeCommand
{
    /**
     * Instantiates a <code>WmiToggleGreekMode</code> object,
     * using the default label (<i>edit.greek.toggle</i>).
     */
    public WmiToggleGreekMode()
    {
        super("edit.greek.toggle");
    }

    /**
     * Returns the shared static Greek mode constant, so every instance reports the same mode
     * object.
     */
    protected Wmi2DEntryMode getEntryMode()
    {
        return WmiContextManager.EM_GREEK;
    }

}
