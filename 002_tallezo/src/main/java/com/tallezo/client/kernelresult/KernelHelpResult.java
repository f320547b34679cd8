package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads help text, one text, and hands it to the listener's processHelp.
 */
public class KernelHelpResult extends AbstractKernelResult {

    public KernelHelpResult() {
        // 14 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_HELP);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, false);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processHelp(e);
    }
}
