package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * The kernel's query for a pending interrupt carries no data and no listener method takes it;
 * an interrupt is sent as urgent data instead (MapleClientSocket.interrupt).
 */
public class KernelQueryInterruptResult extends AbstractKernelResult {

    public KernelQueryInterruptResult() {
        // 8 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_QUERYINTERRUPT);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readNull(listener);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return false;
    }
}
