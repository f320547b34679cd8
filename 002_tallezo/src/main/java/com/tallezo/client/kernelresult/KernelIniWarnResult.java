package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads a warning raised while the kernel read its initialization file, framed as an error is,
 * and hands it to the listener's processWarning.
 */
public class KernelIniWarnResult extends AbstractKernelResult {

    public KernelIniWarnResult() {
        // 23 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_INIWARN);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, true);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processWarning(e);
    }
}
