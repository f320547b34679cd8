package com.tallezo.mathdoc.dialog;

import java.util.EventListener;

/**
 * Told by a WmiDialogUpdateLink source that its value has changed.
 */
public interface WmiDialogUpdateListener extends EventListener
{
    /**
     * Signals that an update must be performed.
     */
    public void update();
}
