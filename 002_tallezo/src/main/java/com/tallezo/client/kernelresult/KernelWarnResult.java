package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads a warning, framed as an error is (a length text, then the message text), and hands it
 * to the listener's processWarning.
 */
public class KernelWarnResult extends AbstractKernelResult {

    public KernelWarnResult() {
        // 17 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_WARN);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, true);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processWarning(e);
    }
}
