package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads character output, one DotM text, as the CHAR stream (whose text loses its quotes), and
 * hands it to the listener's processChar.
 */
public class KernelCharResult extends AbstractKernelResult {

    public KernelCharResult() {
        // 20 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_CHAR);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readDotm(is, listener, "CHAR");
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processChar(e);
    }
}
