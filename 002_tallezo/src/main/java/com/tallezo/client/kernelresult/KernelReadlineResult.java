package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads the prompt of a kernel readline, one text, and hands it to the listener's
 * processReadLine; the response the listener sets on the event is sent back to the kernel.
 */
public class KernelReadlineResult extends AbstractKernelResult {

    public KernelReadlineResult() {
        // 5 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_READLINE);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, false);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processReadLine(e);
    }
}
