package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.WmiKernelStreamConstants;

import java.io.InputStream;

/**
 * A kernel (re)start carries no data: it reaches the listener's processComputationStateChange
 * as the RESTART stream.
 */
public class KernelStartResult extends AbstractKernelResult {

    public KernelStartResult() {
        // 16 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_START);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        KernelEvent e = readNull(listener);
        e.setStreamName(WmiKernelStreamConstants.RESTART);
        return e;
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processComputationStateChange(e);
    }
}
