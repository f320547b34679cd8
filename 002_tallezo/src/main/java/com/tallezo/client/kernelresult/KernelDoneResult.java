package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.WmiKernelStreamConstants;

import java.io.InputStream;

/**
 * The kernel's end carries no data: it reaches the listener's processComputationStateChange as
 * the DONE stream.
 */
public class KernelDoneResult extends AbstractKernelResult {

    public KernelDoneResult() {
        // 19 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_DONE);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        KernelEvent e = readNull(listener);
        e.setStreamName(WmiKernelStreamConstants.DONE);
        return e;
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processComputationStateChange(e);
    }
}
