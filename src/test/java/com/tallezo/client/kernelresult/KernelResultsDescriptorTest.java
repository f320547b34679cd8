/*
 * Writes every result type into one byte stream as a type byte followed by its payload, ending
 * with a 0 byte. It reads the stream back as a client would: the loop reads a type byte,
 * createKernelEvent reads that type's payload from the connection's stream, and processEvent
 * passes the event to the listener. A proxy listener records the method name, stream name and text
 * of each call. The test checks the recorded calls and that the stream ends exactly after the 0.
 */
package com.tallezo.client.kernelresult;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.tallezo.client.KernelConnection;
import com.tallezo.client.KernelEvent;
import com.tallezo.client.KernelListener;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;

class KernelResultsDescriptorTest {

    /** A text as the kernel frames it: a 4-byte big-endian length, then the bytes, the last a 0. */
    private static byte[] text(String s) {
        // ISO-8859-1 gives one byte per char, so "bytes used=1" plus the 0 is 13 bytes, framed as
        // 0, 0, 0, 13.
        byte[] b = (s + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low 8 bits, so the shifts need no masking.
        out.write(b.length >> 24); out.write(b.length >> 16); out.write(b.length >> 8); out.write(b.length);
        out.writeBytes(b);
        return out.toByteArray();
    }

    private static byte[] dotm(String s) {
        return text(DagBuilder.createDotm(DagUtil.createStringDag(s), false));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.writeBytes(p);
        return out.toByteArray();
    }

    /**
     * Every new result type, in one stream ended by the 0 byte, read the way MapleClientSocket
     * reads a kernel's answer: each reaches its listener method and leaves the stream aligned.
     */
    @Test
    void eachResultTypeIsReadFromTheKernelStreamAndReachesItsListenerMethod() throws Exception {
        // Each row holds the type byte, its payload, and the recorded line expected, or null when
        // no listener method is called (types 8 and 12).
        Object[][] cases = {
            {2, text("bytes used=1"), "processStatus null bytes used=1"},
            {3, dotm("p2"), "processPlot null \"p2\""},
            {5, text("> "), "processReadLine null > "},
            {7, dotm("cb"), "processCallback null \"cb\""},
            {8, new byte[0], null},
            {9, concat(text("MAPLET_STATUS"), dotm("stop")), "processStream MAPLET_STATUS \"stop\""},
            {10, text("some text"), "processText null some text"},
            {11, text("result"), "processText null result"},
            {12, new byte[0], null},
            {13, dotm("p3"), "processPlot3D null \"p3\""},
            {14, text("help"), "processHelp null help"},
            {15, text("printed"), "processText null printed"},
            {16, new byte[0], "processComputationStateChange RESTART "},
            {17, concat(text("1"), text("careful")), "processWarning null careful"},
            {18, text("banner"), "processText null banner"},
            {19, new byte[0], "processComputationStateChange DONE "},
            {20, dotm("ab"), "processChar CHAR ab"},
            {21, new byte[0], "processComputationStateChange INTR "},
            {22, concat(text("1"), text("bad init")), "processError null bad init"},
            {23, concat(text("1"), text("init warn")), "processWarning null init warn"},
        };
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        List<String> expected = new ArrayList<>();
        for (Object[] c : cases) {
            wire.write((Integer) c[0]);
            wire.writeBytes((byte[]) c[1]);
            if (c[2] != null) expected.add((String) c[2]);
        }
        wire.write(0);
        InputStream in = new ByteArrayInputStream(wire.toByteArray());
        // createKernelEvent reads payloads through this connection, so it shares the stream `in`
        // with the loop below.
        KernelConnection connection = new KernelConnection(null) {
            public InputStream getClientInputStream() { return in; }
        };
        List<String> seen = new ArrayList<>();
        KernelListener listener = (KernelListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {KernelListener.class}, (p, m, a) -> {
                    // A call with no arguments is answered with null.
                    if (a == null) return null; // getParentListener: no parent
                    KernelEvent e = (KernelEvent) a[0];
                    seen.add(m.getName() + " " + e.getStreamName() + " " + e.getText());
                    return true;
                });
        int type;
        // Any payload read short or long would misalign the next type byte; the loop stops at the
        // 0 byte or at end of stream.
        while ((type = in.read()) > 0) {
            KernelEvent e = KernelResultsDescriptor.createKernelEvent(connection, type, listener);
            KernelResultsDescriptor.processEvent(type, listener, e);
        }
        assertEquals(expected, seen);
        // -1 here shows the 0 was the last byte and every payload was read exactly.
        assertEquals(-1, in.read());
    }
}
