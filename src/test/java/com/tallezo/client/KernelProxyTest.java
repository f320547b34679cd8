/*
 * Tests the client's kernel layer end to end. Each kernel test points the maple.bin.path system
 * property at a folder holding a kernel server, opens connections through the shared KernelProxy
 * instance, and sends commands. It then waits on a Recorder until enough EVALEND events arrive and
 * compares the recorded event list. The last three tests run without a kernel and cover the
 * command queue, interface property change events and the dotm encoding round trip.
 */
package com.tallezo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagBuilder;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.client.kernelresult.KernelRedirectResult;

class KernelProxyTest {

    /**
     * Listens both to the kernel and to the connection, turning each callback into one string in
     * events, so a test checks order and content with a single list comparison. Only
     * processComputationStateChange notifies the Recorder's monitor, which is what awaitEnds waits
     * on, so waiting is driven by the EVALSTART/EVALEND stream names it records.
     */
    static class Recorder extends KernelAdapter implements KernelConnectionListener {
        // written on the kernel thread while the test reads it
        final List events = new CopyOnWriteArrayList();
        KernelConnection connection;

        /**
         * Kernel 0 by default; subclasses return 1 for a second kernel or -1 to ask for a newly
         * issued ID.
         */
        public int getKernelID() { return 0; }
        public void setConnection(KernelConnection c) { connection = c; }
        public KernelConnection getConnection() { return connection; }
        /**
         * The tests expect state 1 after a successful start.
         */
        public void processConnection(KernelConnectionEvent e) { events.add("connected " + e.getKernelState()); }
        public void processDisconnection(KernelConnectionEvent e) { events.add("disconnected"); }
        public boolean processRealMath(KernelEvent e) { events.add("result " + e.getText()); return true; }
        public boolean processError(KernelEvent e) { events.add("error " + e.getText()); return true; }
        public boolean processComputationStateChange(KernelEvent e) {
            events.add(e.getStreamName());
            synchronized (this) { notifyAll(); }
            return true;
        }
    }

    /** A kernel started through MapleServerSocket on the stand-in (stubs/bin/mserver). */
    @Test
    void evaluatesCommandsOnTheKernelStandInAndReportsResultsEventsAndErrors() throws Exception {
        // Set before the connection is made; the last test shows that the folder named here
        // decides whether a kernel starts at all.
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        Recorder r = new Recorder();
        KernelProxy proxy = KernelProxy.getInstance();
        proxy.createKernelConnection(r);
        // Three evaluations are queued without waiting, and their events still arrive one command
        // after another.
        proxy.evaluate(0, r, "1+x^2;");
        proxy.evaluate(0, r, "int(x, x);");
        proxy.evaluate(0, r, "ERROR(\"bad input\");");
        // A 20-second deadline; wait(500) rechecks the count even if a notify is missed, and the
        // loop ends at 3 EVALEND events or at the deadline.
        long end = System.currentTimeMillis() + 20000;
        synchronized (r) {
            while (Collections.frequency(r.events, "EVALEND") < 3 && System.currentTimeMillis() < end) {
                r.wait(500);
            }
        }
        // Shut down before the assertions, so a failing comparison doesn't leave kernel 0 open in
        // the shared proxy.
        proxy.shutdownConnection(0);
        // One "connected" event, then for each command EVALSTART, its result or error, and
        // EVALEND; results come back as the quoted command text without its terminator.
        assertEquals(List.of("connected 1",
                "EVALSTART", "result \"1+x^2\"", "EVALEND",
                "EVALSTART", "result \"int(x, x)\"", "EVALEND",
                "EVALSTART", "error bad input", "EVALEND"), r.events);
        // Once the connection is shut down, its port reads -1.
        assertEquals(-1, proxy.getPort(0));
    }

    /** A warning (result type 17) reaches BlockingListener.processWarning and is the evaluation's result. */
    @Test
    @Timeout(30)
    void aKernelWarningEndsABlockingEvaluationAsItsResult() {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        Recorder r = new Recorder();
        KernelProxy proxy = KernelProxy.getInstance();
        proxy.createKernelConnection(r);
        // process() blocks until the evaluation ends, which is why the results can be read right
        // after it; @Timeout bounds that wait.
        BlockingEvaluation b = new BlockingEvaluation(0, r) {
            protected String getCommand() { return "WARNING(\"x is unset\");"; }
            protected void update() { }
        };
        b.process();
        // an error ended by ':', as KernelRedirectResult sends it, is shown all the same
        BlockingEvaluation e = new BlockingEvaluation(0, r) {
            protected String getCommand() { return "ERROR(\"cannot open file\"):"; }
            protected void update() { }
        };
        e.process();
        proxy.shutdownConnection(0);
        // The warning is the result itself, with its result type set to WARNING_RESULT.
        assertEquals(BlockingEvaluation.WARNING_RESULT, b.getResultType());
        assertEquals("x is unset", b.getResult());
        assertEquals("cannot open file", e.getResult());
    }

    /** Two kernels answering long results at once: each listener gets its own kernel's text, whole. */
    @Test
    @Timeout(60)
    void twoKernelsAtOnceEachHandOnTheirOwnLongResults() throws Exception {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        KernelProxy proxy = KernelProxy.getInstance();
        Recorder r0 = new Recorder();
        // A different kernel ID makes the proxy start a second kernel.
        Recorder r1 = new Recorder() { public int getKernelID() { return 1; } };
        proxy.createKernelConnection(r0);
        proxy.createKernelConnection(r1);
        // 200000 characters a command, 60 times for each kernel, about 12 million characters of
        // results per kernel; interleaving the calls keeps both kernels answering at once.
        String y = "y".repeat(200000), z = "z".repeat(200000);
        for (int i = 0; i < 60; i++) {
            proxy.evaluate(0, r0, y + ";");
            proxy.evaluate(1, r1, z + ";");
        }
        awaitEnds(r0, 60);
        awaitEnds(r1, 60);
        proxy.shutdownConnection(1);
        proxy.shutdownConnection(0);
        // every one of the 60 results whole and its own kernel's (not a mix of both kernels' text)
        assertEquals(60, Collections.frequency(r0.events, "result \"" + y + "\""));
        assertEquals(60, Collections.frequency(r1.events, "result \"" + z + "\""));
    }

    /** A second listener of kernel 0 taken off (shutdownKernelListener) leaves the kernel to the first. */
    @Test
    @Timeout(60)
    void takingOneListenerOffLeavesTheKernelToTheOthers() throws Exception {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        KernelProxy proxy = KernelProxy.getInstance();
        Recorder r = new Recorder();
        Recorder other = new Recorder();
        proxy.createKernelConnection(r);
        // other also has ID 0, so it joins the running kernel and still records "connected 1".
        proxy.createKernelIfNeeded(other);
        // other gets "disconnected", while r's evaluation below shows kernel 0 keeps running.
        proxy.shutdownKernelListener(other);
        proxy.evaluate(0, r, "still;");
        awaitEnds(r, 1);
        proxy.shutdownConnection(0);
        proxy.shutdownKernelListener(r); // its kernel is already shut down: nothing is left to take it off
        assertEquals(List.of("connected 1", "EVALSTART", "result \"still\"", "EVALEND"), r.events);
        assertEquals(List.of("connected 1", "disconnected"), other.events);
    }

    /** Two listeners asking for a new kernel (an ID below 0) each get their own, under the ID issued for it. */
    @Test
    @Timeout(60)
    void eachListenerAskingForANewKernelGetsOneUnderTheIssuedId() throws Exception {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        KernelProxy proxy = KernelProxy.getInstance();
        Recorder a = new Recorder() { public int getKernelID() { return -1; } };
        Recorder b = new Recorder() { public int getKernelID() { return -1; } };
        proxy.createKernelIfNeeded(a);
        // Read right after each creation and used as that kernel's ID for evaluate and shutdown.
        int first = proxy.getNextConnectionID(false);
        proxy.createKernelIfNeeded(b);
        int second = proxy.getNextConnectionID(false);
        proxy.evaluate(first, a, "a;");
        proxy.evaluate(second, b, "b;");
        awaitEnds(a, 1);
        awaitEnds(b, 1);
        proxy.shutdownConnection(second);
        proxy.shutdownConnection(first);
        assertEquals(List.of("connected 1", "EVALSTART", "result \"a\"", "EVALEND"), a.events);
        assertEquals(List.of("connected 1", "EVALSTART", "result \"b\"", "EVALEND"), b.events);
    }

    /**
     * As the program runs it: results redirected to a file (the kernel's writeto) go
     * through RedirectedKernelListener, laid out by the pretty printer at the screen width, kept
     * whole (Latin and Cyrillic letters), and in lprint form (prettyprint 0) each on a line of its own.
     */
    @Test
    @Timeout(60)
    void redirectedResultsAreLaidOutAtTheScreenWidthEachOnItsOwnLines() throws Exception {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        KernelProxy proxy = KernelProxy.getInstance();
        Recorder r = new Recorder();
        proxy.createKernelConnection(r);
        KernelConnection c = proxy.getKernelConnection(0);
        // Deleted when the JVM exits.
        File file = File.createTempFile("redirect", ".txt");
        file.deleteOnExit();
        // The writeto arguments: the file path and 0.
        Dag writeto = DagUtil.createExpSeqDag(new Dag[] {DagUtil.createStringDag(file.getPath()), DagUtil.createIntDag(0)});
        // The arguments, dotm-encoded and wrapped in a kernel event, are parsed into a redirect
        // result whose default listener then receives kernel 0's output.
        proxy.setRedirectedListener(0, KernelRedirectResult.createDefaultRedirectedKernelListener(c, KernelRedirectResult
                .parseKernelRedirectResult(0, new KernelEvent(6, DagBuilder.createDotm(writeto, false), true, r))));
        // A width of 20: the first result, 19 letters plus two quotes, is 21 characters and must
        // wrap.
        c.getInterfaceProperties().setValue("screenwidth", DagUtil.createIntDag(20));
        String[] commands = {"abc+def+ghi+jkl+mno;", "caf\u00e9;", "\u0416\u00e9;", "x/y;", "z;"};
        for (int i = 0; i < commands.length; i++) {
            // From the fourth command on, results are written flush left with no blank line after
            // them.
            if (i == 3) {
                c.getInterfaceProperties().setValue("prettyprint", DagUtil.createIntDag(0));
            }
            proxy.evaluate(0, r, commands[i]);
            // Waiting on the running total before the next command makes the prettyprint change at
            // i == 3 come only after the earlier results were written.
            awaitEnds(r, i + 1);
        }
        proxy.shutdownConnection(0);
        // Each command is echoed after "> ". The wrapped result ends its first line with a
        // backslash and goes on indented. Both the Latin and the Cyrillic accented letters survive
        // when read back in the default charset.
        assertEquals(List.of("> abc+def+ghi+jkl+mno;", "\"abc+def+ghi+jkl+m\\", "", "  no\"", "",
                "> caf\u00e9;", "      \"caf\u00e9\"", "> \u0416\u00e9;", "       \"\u0416\u00e9\"", "> x/y;", "\"x/y\"", "> z;", "\"z\""),
                Files.readAllLines(file.toPath(), Charset.defaultCharset()));
    }

    /**
     * A kernel that can't be started (its folder missing, a server that exits at once with an
     * error, or one that exits before it reports its port): the user gets KernelCommunicationError,
     * an evaluation on that kernel ID then ends at once, and the ID starts once the path is right.
     */
    @Test
    @Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
    void aKernelThatCannotStartLeavesItsIdFree() throws Exception {
        KernelProxy proxy = KernelProxy.getInstance();
        Recorder r = new Recorder();
        // Writes a message to standard error and exits with status 1.
        File exits = Files.createTempDirectory("mserver").toFile();
        File script = new File(exits, "mserver");
        Files.writeString(script.toPath(), "#!/bin/sh\necho 'mserver: no licence' >&2\nexit 1\n");
        script.setExecutable(true);
        File dies = Files.createTempDirectory("mserver").toFile();
        File died = new File(dies, "mserver");
        // connects back to the client's port (-kport PORT), then exits before it reports its own port
        Files.writeString(died.toPath(), "#!/bin/bash\nexec 3<>/dev/tcp/127.0.0.1/$2\n");
        died.setExecutable(true);
        // A missing folder, a server that exits at once, and one that dies after connecting back.
        for (File folder : new File[] {new File("stubs/no-such-folder"), exits, dies}) {
            try {
                System.setProperty("maple.bin.path", folder.getAbsolutePath());
                assertThrows(KernelCommunicationError.class, () -> proxy.createKernelConnection(r));
            } finally {
                System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
            }
            BlockingEvaluation b = new BlockingEvaluation(0, r) {
                protected String getCommand() { return "x;"; }
                protected void update() { }
            };
            b.process();
            // With no kernel under ID 0, the evaluation returns without a result and its type
            // stays WAITING_FOR_RESULT.
            assertEquals(BlockingEvaluation.WAITING_FOR_RESULT, b.getResultType());
        }
        // After three failed starts, ID 0 can still be started.
        proxy.createKernelConnection(r);
        proxy.evaluate(0, r, "x;");
        awaitEnds(r, 1);
        proxy.shutdownConnection(0);
        assertEquals(List.of("connected 1", "EVALSTART", "result \"x\"", "EVALEND"), r.events);
    }

    /** Help shortcuts right after a leading ;, or alone after a statement, are sent as help calls. */
    @Test
    @Timeout(60)
    void helpShortcutsAfterALeadingSemicolonOrAStatementAreSentAsHelpCalls() throws Exception {
        System.setProperty("maple.bin.path", new File("stubs/bin").getAbsolutePath());
        KernelProxy proxy = KernelProxy.getInstance();
        Recorder r = new Recorder();
        proxy.createKernelConnection(r);
        String[] commands = {";?int", "x;?"};
        for (String command : commands) {
            proxy.evaluate(0, r, command);
        }
        awaitEnds(r, commands.length);
        proxy.shutdownConnection(0);
        // A bare "?" becomes help with an empty topic, and "?int" becomes help("int"), with the
        // text before it kept.
        assertEquals(List.of("connected 1",
                "EVALSTART", "result \";help(\"int\")\"", "EVALEND",
                "EVALSTART", "result \"x;help(\"\")\"", "EVALEND"), r.events);
    }

    /**
     * Waits up to 20 seconds for n EVALEND events in total and returns quietly at the deadline,
     * leaving the assertions to report anything missing. The monitor must be held to call wait,
     * and wait(500) rechecks the count even without a notify.
     */
    private static void awaitEnds(Recorder r, int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        synchronized (r) {
            while (Collections.frequency(r.events, "EVALEND") < n && System.currentTimeMillis() < end) {
                r.wait(500);
            }
        }
    }

    @Test
    void urgentCommandsGoBeforeQueuedOnes() {
        CommandQueue q = new CommandQueue();
        q.push("a");
        q.push("b");
        // Pushed last but popped first, ahead of a and b.
        q.urgent("u");
        assertEquals("u", q.pop());
        assertEquals("a", q.pop());
        // peek shows b, still queued after u and a were popped.
        assertEquals("b", q.peek());
        q.clear();
        assertTrue(q.isEmpty());
        // An empty queue pops null rather than throwing.
        assertEquals(null, q.pop());
    }

    @Test
    void propertyChangesReachTheListenersOnlyWhenAValidValueChanges() {
        KernelInterfaceProperties props = new KernelInterfaceProperties(null);
        final List seen = new ArrayList();
        props.addChangeListener(new KernelInterfacePropertiesChangeAdapter() {
            public void processPropertiesUpdated(KernelInterfacePropertiesChangeEvent e) {
                seen.add(e.getChangedKey() + "=" + e.getChangedValue() + " was " + e.getPreviousValue());
            }
        });
        props.setValue("screenwidth", DagUtil.createIntDag(100));
        props.setValue("screenwidth", DagUtil.createIntDag(100));   // same value: no event
        // The rejected value comes back as an error Dag, sends no event and leaves 100 in place.
        Dag rejected = props.setValue("screenwidth", DagUtil.createIntDag(5)); // below 10: error
        assertTrue(DagUtil.isError(rejected));
        // A single event, reporting 79 as the value before the first change.
        assertEquals(List.of("screenwidth=100 was 79"), seen);
        assertEquals(Integer.valueOf(100), props.getValue("screenwidth"));
    }

    @Test
    void dotmTypeCodesFollowMapleNumbersTables() throws Exception {
        // A space, a bar and a brace checked through the round trip.
        Dag s = DagUtil.createStringDag("a b|{");
        String dotm = DagBuilder.createDotm(s, false);
        // The first dotm character is the table entry for the string type code (7 here) plus 32.
        assertEquals((char) (MapleNumbers.dotMOutputTable[7] + 32), dotm.charAt(0));
        Dag back = DagBuilder.createDag(dotm.getBytes());
        assertEquals(7, back.getType());
        assertEquals("a b|{", back.getData());
    }
}
