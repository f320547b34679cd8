package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;
import com.tallezo.client.WmiKernelStreamConstants;

import java.io.InputStream;

/**
 * An interrupted computation carries no data: it reaches the listener's
 * processComputationStateChange as the INTR stream.
 */
public class KernelInterruptResult extends AbstractKernelResult {

    public KernelInterruptResult() {
        // 21 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_INTR);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        KernelEvent e = readNull(listener);
        e.setStreamName(WmiKernelStreamConstants.INTERRUPT);
        return e;
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processComputationStateChange(e);
    }
}
