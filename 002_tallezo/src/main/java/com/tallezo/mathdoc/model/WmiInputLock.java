package com.tallezo.mathdoc.model;

/**********************************************************************
 * This class is a global input control for the Java model.
 *
 **********************************************************************
 */
public final class WmiInputLock
{
    protected WmiMathDocumentModel parent = null;

    protected boolean enabled = true;

    protected Object lock = new Object();

    /**
     * Nesting depth of lock calls; the lock is active while this is above zero.
     */
    protected int count = 0;

    public WmiInputLock(WmiMathDocumentModel document)
    {
        this.parent = document;
    }

    public void disable()
    {
        enabled = false;
    }

    /**********************************************************************
     * Lock the input lock of the model's document.
     *
     * @param model The content model whose writing we want to prevent.
     **********************************************************************
     */
    public static void lock(WmiModel model)
    {
        // Does nothing when the model has no document.
        WmiMathDocumentModel doc = model.getDocument();
        if (doc != null) {
            doc.getInputLock().lock();
        }
    }

    /**********************************************************************
     * Unlock the input lock of the model's document.
     *
     * @param model The model with the lock.
     **********************************************************************
     */
    public static void unlock(WmiModel model)
    {
        WmiMathDocumentModel doc = model.getDocument();
        if (doc != null) {
            doc.getInputLock().unlock();
        }
    }

    /**********************************************************************
     * Increment the lock count to prevent model writes.
     **********************************************************************
     */
    public void lock()
    {
        // Counts nest, so each lock must be balanced by an unlock, or cleared by reset, before the
        // lock is released. No waiter is woken here.
        synchronized (lock) {
            if (enabled) {
                count++;
            }
        }
    }

    /**********************************************************************
     * Decrement the lock count.
     **********************************************************************
     */
    public void unlock()
    {
        synchronized (lock) {
            // Never goes below zero, so an extra unlock leaves the count at 0. Waiters are woken
            // on every call, even when the count is still above zero.
            if (count > 0) {
                count--;
            }
            lock.notifyAll();
        }
    }

    /**********************************************************************
     * Completely reset the lock.
     **********************************************************************
     */
    public void reset()
    {
        synchronized (lock) {
            // Drops any nesting at once and wakes all waiters.
            if (count > 0) {
                count = 0;
            }
            lock.notifyAll();
        }
    }

    /**********************************************************************
     * Determine whether the lock is currently active.
     *
     * @return Whether the writing lock is currently active.
     **********************************************************************
     */
    public boolean isLocked()
    {
        // True for any nonzero count.
        synchronized (lock) {
            return (count == 0 ? false : true);
        }
    }

    /**********************************************************************
     * Block until the lock is notified.
     **********************************************************************
     */
    public void waitForLock()
    {
        synchronized (lock) {
            try {
                // Returns on the next notification from unlock or reset, or on interruption,
                // whatever the count is at that moment.
                lock.wait();
            }
            catch (InterruptedException e) {
                // Interruption ends the wait and keeps the thread's interrupted status.
                Thread.currentThread().interrupt();
            }
        }
    }
}
