package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * An empty result carries no data and no listener method takes it.
 */
public class KernelNoneResult extends AbstractKernelResult {

    public KernelNoneResult() {
        // 12 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_NONE);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readNull(listener);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return false;
    }
}
