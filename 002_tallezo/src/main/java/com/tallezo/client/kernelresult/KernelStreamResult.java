package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelUtil;
import com.tallezo.client.MapleNumbers;

import java.io.InputStream;

/**
 * Reads stream data: the stream's name as a text (one of WmiKernelStreamConstants, or
 * MAPLET_STATUS), then its data as one DotM text, and hands it to the listener's processStream.
 */
public class KernelStreamResult extends AbstractKernelResult {

    public KernelStreamResult() {
        // 9 is this class's index in KernelResultsDescriptor's table.
        super(MapleNumbers.MCB_STREAM);
    }

    public KernelEvent readResults(InputStream is, KernelListener listener) {
        String name;
        try {
            name = new String(KernelUtil.readText(is));
        } catch (Exception e1) {
            e1.printStackTrace(System.out);
            return null;
        }
        // The name ends at its terminating 0 character.
        int end = name.indexOf(0);
        return readDotm(is, listener, end < 0 ? name : name.substring(0, end));
    }

    protected boolean fireEvent(KernelListener listener, KernelEvent e) {
        return listener.processStream(e);
    }
}
