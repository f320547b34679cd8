package com.tallezo.mathdoc.util;

/**
 * A reentrant mutex owned by at most one thread at a time.
 */

public class WmiMutex {

    private Thread owner = null;
    private int lockCount = 0;

    /**
     * Passed as the timeout, this means wait with no deadline.
     */
    public static final long FOREVER = Long.MAX_VALUE;


    /**
     *
     * @param timeout Milliseconds to wait for the mutex. Use 0 for no
     *   waiting, and <tt>FOREVER</tt> to keep trying indefinately.
     *
     * @return True if successfully acquired otherwise false.
     *
     * @throws InterruptedException if we were waiting on an ownership.
     */
    public synchronized boolean acquire(long timeout) throws InterruptedException {
        boolean ok;

        if (timeout == 0){
            ok = acquireWithoutBlocking();
        }
        else if (timeout == FOREVER){
            while (!acquireWithoutBlocking()){
                // The loop retries after each wake-up, because another waiter may take the mutex
                // first.
                wait(FOREVER);
            }
            ok = true;
        }
        else {
            long start = System.currentTimeMillis();
            // Example: a timeout of 500 gives a deadline 500 ms after start. A negative timeout
            // gets a single attempt.
            long expire = start + timeout;
            // Try to acquire the lock, else wait for some time.
            while (!(ok = acquireWithoutBlocking())){
                long now = System.currentTimeMillis();
                long waitTime = expire - now;
                // Once the deadline has passed, ok stays false and the loop ends.
                if (waitTime <= 0){
                    break;
                }
                wait(waitTime);
            }
        }
        return ok;
    }


    /**
     * Attempt to wait forever for the mutex. Throws an InterruptedException
     * if another thread has already invoked interrupt() on this thread.
     *
     * @throws InterruptedException if we were waiting on an ownership.
     */
    public void acquire() throws InterruptedException {
        acquire(FOREVER);
    }


    /**
     * Acquire the lock if not already owned (either not owned, or owned by
     * current thread), otherwise do nothing.
     *
     * @return true if lock taken, false if not.
     */
    private boolean acquireWithoutBlocking(){
        // Called only from synchronized methods, so reads and writes of owner and lockCount happen
        // under this object's monitor.
        Thread currentThread = Thread.currentThread();
        if (owner == null){
            // Take ownership.
            owner = currentThread;
            lockCount = 1;
        }
        else if (owner == currentThread){
            // increment lock count.
            ++lockCount;
        }

        return owner == currentThread;
    }

    /**
     * Release ownership (i.e. unlock). This must be called by the
     * owner thread, otherwise an OwnershipException will result.
     */
    public synchronized void release(){
        // Also throws when the mutex has no owner.
        if (owner != Thread.currentThread())
            throw new OwnershipException();

        // Only the release that brings the count to zero frees the mutex. notify wakes one waiter,
        // which then retries.
        if (--lockCount <= 0){
            owner = null;
            notify();
        }
    }

    public static class OwnershipException extends RuntimeException {
        public OwnershipException(){
            super("Attempt by non-owner thread to release a mutex.");
        }
        public OwnershipException(String s){
            super(s);
        }
    }

}
