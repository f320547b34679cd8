package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads a math result of an evaluation, one DotM text, and hands it to the
 * listener's processRealMath.
 */
public class KernelRealMathResult extends AbstractKernelResult {

    public KernelRealMathResult() {
        // 4 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_REALMATH);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readDotm(is, listener);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processRealMath(e);
    }
}
