/*
 * Reads one kind of kernel result from the input stream into a KernelEvent, as plain text or dotm,
 * optionally preceded by a length text. Subclasses supply their type ID and choose the reading
 * style in readResults. They also override fireEvent, which processEvent uses to offer the event
 * up a listener chain.
 */
package com.tallezo.client.kernelresult;

import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.KernelUtil;

import java.io.InputStream;

// base class for reading one type of kernel result and
// dispatching it to the listeners
public abstract class AbstractKernelResult { 

    /**
     * Callback type stamped on every event this reader creates.
     */
    int typeID; 
    protected AbstractKernelResult(int resultTypeID) {
        this.typeID=resultTypeID;
    }
    
    public KernelEvent create(char []reply, boolean isDotm, KernelListener listener) {
        return new KernelEvent(typeID, reply, isDotm, listener);
    }
    public KernelEvent create(String reply, boolean isDotm, KernelListener listener) {
        return new KernelEvent(typeID, reply, isDotm, listener);
    }

    public abstract KernelEvent readResults(InputStream is, KernelListener listener);

    /**
     * When readLength is false, length stays -1, so the text is always read. A length of 0 yields
     * an empty-text event without reading further. Any exception is printed and null is returned.
     */
    protected KernelEvent readTextResults(InputStream is, KernelListener listener, boolean readLength) { 
        KernelEvent e = null;
        try {
            int length = -1;
            if (readLength) {
                length = readLength(is);
            }
            if (length != 0) {
                char[] text = KernelUtil.readText(is);
                e = create(text, false, listener);
            } else {
                e = this.create("", false, listener);
            }
        } 
        catch (Exception e1) {
            e1.printStackTrace(System.out);
        }
        return e;
    }

    public KernelEvent readDotm(InputStream is, KernelListener listener) { 
        return readDotm(is, listener, false, null); 
    }

    public KernelEvent readDotm(InputStream is, KernelListener listener, boolean readLength) {
        return readDotm(is, listener, readLength, null);
    }
    protected KernelEvent readDotm(InputStream is, KernelListener listener, String streamName) { 
        return readDotm(is, listener, false, streamName); 
    }
    
    /**
     * Length defaults to 1, so only one text is read. With a length of 3, the first text is kept
     * and two more are read and discarded. Exceptions are printed and null is returned.
     */
    protected KernelEvent readDotm(InputStream is, KernelListener listener, 
                                   boolean readLength, String streamName) {
        KernelEvent e = null;
        int length = 1;
        try {
            if (readLength) {
                length = readLength(is);
            }
            char text[] = KernelUtil.readText(is);
            for(int i=1; i<length; i++) {
                KernelUtil.readText(is);  // read extra length text that kernel must be sending
            }
            e = create(text, true, listener);
            e.setStreamName(streamName);
        } 
        catch (Exception e1) {
            e1.printStackTrace(System.out);
        }
        return e;
    }

    /**
     * Drops the last character of the length text before parsing, so a non-numeric remainder
     * throws.
     */
    private int readLength(InputStream is) throws Exception {
        String strLength = new String(KernelUtil.readText(is));
        return Integer.parseInt(strLength.substring(0, strLength.length()-1));
    }
    protected KernelEvent readNull(KernelListener listener) {
        return create("", false, listener);
    } 

    protected boolean fireEvent(KernelListener listener, KernelEvent e) { 
        return listener.processText(e);
    }

    /**
     * Offers the event to the listener and then to each parent in turn, stopping at the first
     * fireEvent that returns true. Returns false for a null listener or when none accepts.
     */
    protected boolean processEvent(KernelListener listener, KernelEvent e) { 
        boolean processed = false;
        if (listener != null) {
            do {
                if(processed = fireEvent(listener, e)) {
                    break;
                }
                listener = listener.getParentListener();
            } while( listener != null);
        }
        return processed;
    } 
}
