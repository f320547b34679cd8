package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads the kernel's start-up banner, one text, and hands it to the listener's processText.
 */
public class KernelLogoResult extends AbstractKernelResult {

    public KernelLogoResult() {
        // 18 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_LOGO);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        return readTextResults(is, listener, false);
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processText(e);
    }
}
