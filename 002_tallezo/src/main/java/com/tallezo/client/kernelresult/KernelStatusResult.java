package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads a status report of the kernel, one text, and hands it to the listener's processStatus.
 */
public class KernelStatusResult extends AbstractKernelResult {

    public KernelStatusResult() {
        // 2 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_STATUS);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, false);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processStatus(e);
    }
}
