/*
 * Tests the lock that guards a document model: nested write locks, what other threads may do while
 * one thread writes, and when the update lock may be taken. Cross-thread checks go through
 * `inOtherThread`, which runs one action on a new thread and waits for its result. Two further
 * tests cover work done under the lock: a table cell whose attributes change twice keeps both
 * changes, and `WmiModelWriter.compareResults` matches a resource's text only when the whole text
 * matches.
 */
package com.tallezo.mathdoc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

class WmiModelLockTest {

    /**
     * Runs the action on a fresh thread, so the lock sees a caller other than the test thread.
     * `join` makes sure the result is set before it is read. Every lock call passed in here uses
     * `false` and has its result returned, so a refused lock must come back as `false` for the
     * thread to end.
     */
    private static boolean inOtherThread(java.util.function.BooleanSupplier action) throws InterruptedException {
        AtomicBoolean result = new AtomicBoolean();
        Thread t = new Thread(() -> result.set(action.getAsBoolean()));
        t.start();
        t.join();
        return result.get();
    }

    /** While one thread writes, others may read but not write; nested writes need as many unlocks. */
    @Test
    void writeLockIsExclusiveToItsOwner() throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        assertTrue(WmiModelLock.writeLock(doc, false));
        // The second write lock nests in the first. After one unlock the thread still owns the
        // lock, because each write lock needs its own unlock.
        assertTrue(WmiModelLock.writeLock(doc, false));
        WmiModelLock.writeUnlock(doc);
        assertTrue(WmiModelLock.ownsWriteLock(doc));

        assertFalse(inOtherThread(() -> WmiModelLock.writeLock(doc, false)));
        // A reader is let in even while another thread holds the write lock. The reader releases
        // its own lock before its thread ends.
        assertTrue(inOtherThread(() -> {
            boolean read = WmiModelLock.readLock(doc, false);
            WmiModelLock.readUnlock(doc);
            return read;
        }));

        WmiModelLock.writeUnlock(doc);
        assertFalse(WmiModelLock.ownsWriteLock(doc));
        assertTrue(inOtherThread(() -> {
            boolean write = WmiModelLock.writeLock(doc, false);
            WmiModelLock.writeUnlock(doc);
            return write;
        }));
    }

    /** A change made under the write lock goes to a copy of the attributes: a table cell given a row span keeps its fill colour. */
    @Test
    void aChangedTableCellKeepsItsOtherAttributes() throws Exception {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        assertTrue(WmiModelLock.writeLock(doc, true));
        try {
            WmiTableCellModel cell = new WmiTableCellModel(doc);
            cell.addAttribute("fillcolor", java.awt.Color.YELLOW);
            // `update(null)` commits the fill colour. The row span is then added and committed by
            // a second update, and both values must still be read back.
            cell.update(null);
            cell.addAttribute(WmiTableCellAttributeSet.ROWSPAN, Integer.valueOf(2));
            cell.update(null);
            WmiTableCellAttributeSet attributes = (WmiTableCellAttributeSet) cell.getAttributesForRead();
            assertEquals(2, attributes.getRowSpan());
            assertEquals(java.awt.Color.YELLOW, attributes.getFillColor());
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }

    /** WmiModelWriter.compareResults: a resource that ends before the results, or goes on after them, does not match. */
    @Test
    void comparedResultsMatchOnlyTheWholeResource() throws Exception {
        String name = "com/tallezo/applets/resources/MathMLEditor.properties";
        String text;
        try (java.io.InputStream in = com.tallezo.util.ResourceLoader.getResourceAsStream(name)) {
            // The resource is read whole as US-ASCII, so it can be compared character for
            // character.
            text = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
        }
        assertTrue(WmiModelWriter.compareResults(name, text));
        // Text that runs past the resource, or stops halfway through it, must both fail to match.
        assertFalse(WmiModelWriter.compareResults(name, text + "more"));
        assertFalse(WmiModelWriter.compareResults(name, text.substring(0, text.length() / 2)));
    }

    /** An update needs the write lock and no outstanding readers. */
    @Test
    void updateLockNeedsWriterAndNoReaders() {
        WmiMathDocumentModel doc = new WmiMathDocumentModel();
        // With no write lock held, the update lock is refused.
        assertFalse(WmiModelLock.updateLock(doc, false));
        assertTrue(WmiModelLock.writeLock(doc, false));
        assertTrue(WmiModelLock.readLock(doc, false));
        // The thread holds the write lock, but one read lock is still open, so the update is
        // refused. It is granted only after `readUnlock`.
        assertFalse(WmiModelLock.updateLock(doc, false));
        WmiModelLock.readUnlock(doc);
        assertTrue(WmiModelLock.updateLock(doc, false));
        assertTrue(WmiModelLock.ownsUpdateLock(doc));
        WmiModelLock.updateUnlock(doc);
        WmiModelLock.writeUnlock(doc);
    }
}
