package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads an error raised while the kernel read its initialization file, framed as an error is,
 * and hands it to the listener's processError.
 */
public class KernelIniErrorResult extends AbstractKernelResult {

    public KernelIniErrorResult() {
        // 22 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_INIERROR);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, true);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processError(e);
    }
}
