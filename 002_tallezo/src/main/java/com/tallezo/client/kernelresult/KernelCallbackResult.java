package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads a callback from the kernel, one DotM text, and hands it to the listener's
 * processCallback; the response the listener sets on the event is sent back to the kernel.
 */
public class KernelCallbackResult extends AbstractKernelResult {

    public KernelCallbackResult() {
        // 7 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_CALLBACK);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readDotm(is, listener);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processCallback(e);
    }
}
