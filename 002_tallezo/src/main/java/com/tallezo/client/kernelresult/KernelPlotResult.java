package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads a 2-D plot, one DotM text, and hands it to the listener's processPlot.
 */
public class KernelPlotResult extends AbstractKernelResult {

    public KernelPlotResult() {
        // 3 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_PLOT);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readDotm(is, listener);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processPlot(e);
    }
}
