package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiCorruptedModelLockException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiLockTimeoutException;
import com.tallezo.mathdoc.exception.WmiMissingModelLockException;
import com.tallezo.util.WmiConsoleLog;

import java.util.Calendar;
import java.util.Date;

/**
 * WmiModelLock Handles locking of the content model. It supports
 * read, write and update locks on a document.
 *
 */

public final class WmiModelLock
{
    /**
     * The time, in milliseconds, that a waiting lock request sleeps before
     * checking again whether the lock can be granted.
     */
    private static final int LOCK_WAIT_TIMEOUT = 10000000;

    /**
     *  The different lock types
     */
    public final static int NO_LOCK         = -1;
    /**
     * Lock types are plain ints. A value other than READ_LOCK, WRITE_LOCK or UPDATE_LOCK falls
     * through every switch below, so it changes no count. For such a value, getLock(model, type)
     * returns the document's lock whatever its counts are.
     */
    public final static int READ_LOCK       =  0;
    public final static int WRITE_LOCK      =  1;
    public final static int UPDATE_LOCK     =  2;

    private final static boolean REPORT_LOCK_EVENTS = false;


    /**
     * One monitor is shared by every document, so all lock state changes are serialized together.
     * Each release wakes the waiters of every document, and each waiter then rechecks canLock for
     * its own document.
     */
    private static Object monitor   = new Object();

    private static boolean noWait = false;


    WmiMathDocumentModel document = null;
    /**
     * The counts are per document and include nested acquisitions. A thread that takes the write
     * lock twice must release it twice before owner is cleared.
     */
    int readLockCount          = 0;
    int writeLockCount         = 0;
    int updateLockCount        = 0;
    /**
     * This is set when a write lock is acquired and cleared when the last write lock is released.
     * Update acquisitions neither set nor clear it, so the update-lock checks compare against the
     * write-lock holder.
     */
    Thread owner                = null;
    /**
     * Once this is false, acquireLock refuses every new lock on this document, and waiting
     * requests give up when they next wake. Nothing here sets it back to true.
     */
    boolean enabled             = true;
    /**
     * There is one excluded thread for all documents, not one per lock.
     */
    private static Thread readExclusionThread = null;

    /**
     * WmiModelLock constructor
     *
     * @param document The associated WmiMathDocumentModel.
     */
    public WmiModelLock(WmiMathDocumentModel document)
    {
        this.document = document;

    }

    /**
     * This does not notify the monitor. Threads already waiting see the change only after the next
     * release of any document's lock, or after LOCK_WAIT_TIMEOUT expires.
     */
    public void disable()
    {
        enabled = false;
    }

    /**
     * This method acquires a read lock on the specified model.
     *
     * @param model The WmiModel to be locked
     * @param wait  If the lock cannot be acquired, then this flag
     *              determines if the method should wait until it can
     *              acquire the lock or simply return a false status
     */
    public static boolean readLock( WmiModel model, boolean wait )
    {
        // This only logs; the request still proceeds and may block. A non-waiting read from the
        // excluded thread is not logged at all.
        if( wait && Thread.currentThread() == readExclusionThread )
        {
            WmiErrorLog.log( new Exception( "Tried to get read lock while excluded (probably in paint)." ) );
        }
        return acquireLock( model, READ_LOCK, wait );
    }

    /**
     * Release a read lock previously obtained by readLock
     *
     * @see readLock
     * @param model The WmiModel to be locked
     */
    public static void readUnlock( WmiModel model )
    {
        releaseLock( model, READ_LOCK );
    }

    /**
     * This method acquires a write lock on the specified model.
     *
     * @param model The WmiModel to be locked
     * @param wait  If the lock cannot be acquired, then this flag
     *              determines if the method should wait until it can
     *              acquire the lock or simply return a false status
     */
    public static boolean writeLock( WmiModel model, boolean wait ) {
        return acquireLock( model, WRITE_LOCK, wait );
    }

    /**
     * Release a write lock previously obtained by writeLock
     *
     * @see writeLock
     * @param model The WmiModel to be locked
     */
    public static void writeUnlock( WmiModel model ) {
        releaseLock( model, WRITE_LOCK );
    }

    /**
     * This method acquires an update lock on the specified model.
     *
     * @param model The WmiModel to be locked
     * @param wait  If the lock cannot be acquired, then this flag
     *              determines if the method should wait until it can
     *              acquire the lock or simply return a false status
     */
    public static boolean updateLock( WmiModel model, boolean wait ) {
        return acquireLock( model, UPDATE_LOCK, wait );
    }

    /**
     * Release a update lock previously obtained by updateLock
     *
     * @see updateLock
     * @param model The WmiModel to be locked
     */
    public static void updateUnlock( WmiModel model ) {
        releaseLock( model, UPDATE_LOCK );
    }

    /**
     * Predicate that tests if a lock of the given type is currently held
     * on the model's document
     *
     * @param model The WmiModel to be locked
     * @param lockType The type of lock. @see: {READ,WRITE}_LOCK.
     */
    public static boolean hasLock( WmiModel model, int lockType ) {
        boolean hasLock = false;

        // This is true when any thread holds a lock of that type, not only the current thread.
        if( getLock( model, lockType ) != null ) {
            hasLock = true;
        }

        return hasLock;
    }

    /**
     * Predicate that tests if the current thread holds a write lock
     *
     * @param model The WmiModel to be locked
     */
    public static boolean ownsWriteLock( WmiModel model ) {
        boolean owns = false;
        WmiModelLock lock = getLock( model, WRITE_LOCK );

        // Readers never record an owner, so only the write holder can get true here.
        if( lock != null && lock.writeLockCount > 0) {
            owns = lock.owner == Thread.currentThread();
        }

        return owns;
    }

    /**
     * Predicate that tests if the current thread holds an update lock
     *
     * @param model The WmiModel to be locked
     */
    public static boolean ownsUpdateLock( WmiModel model ) {
        boolean owns = false;
        WmiModelLock lock = getLock( model );

        // owner is set only by write acquisitions. So this is true only when an update lock is
        // counted and the current thread also holds the write lock.
        if( lock != null && lock.updateLockCount > 0 ) {
            owns = lock.owner == Thread.currentThread();
        }

        return owns;
    }

    private static WmiModelLock getLock( WmiModel model ) {
        WmiModelLock lock = null;
        WmiMathDocumentModel document = model.getDocument();

        synchronized( monitor )
        {
            lock = document.getLock();
        }

        return lock;
    }

    /**
     * This returns the document's lock only when at least one lock of lockType is counted on it.
     */
    private static WmiModelLock getLock( WmiModel model, int lockType ) {
        WmiModelLock lock = null;
        WmiMathDocumentModel document = model.getDocument();

        synchronized( monitor )
        {
            lock = document.getLock();

            switch( lockType ) {
            case READ_LOCK:
                if( lock.readLockCount == 0 ) {
                    lock = null;
                }
                break;
            case WRITE_LOCK:
                if( lock.writeLockCount == 0 ) {
                    lock = null;
                }
                break;
            case UPDATE_LOCK:
                if( lock.updateLockCount == 0 ) {
                    lock = null;
                }
                break;
            }
        }

        return lock;
    }

    /**
     *  Tests to see if a requested lock could be
     *  legally granted.
     *
     * @param model The WmiModel being acted upon
     * @param lockType The type of lock to test
     * @return boolean True if there is no reason this lock cannot be granted
     */
    protected static boolean canLock( WmiModel model, int lockType )
    {
        if (model == null) {
            return false;
        }

        boolean allowed;

        synchronized(monitor)
        {
            WmiModelLock lock = null;
            WmiMathDocumentModel document = model.getDocument();

            lock = document.getLock();
            // The order of these checks matters. An update lock is checked first and admits only
            // the owner thread, even for reads, so every other reader blocks while it is held.
            if( lock.updateLockCount > 0 ) {
                allowed =  (lock.owner == Thread.currentThread());

            } else if( lock.writeLockCount > 0 ) {
                // While another thread holds the write lock, reads are still granted. Writes and
                // updates are granted only to the same thread.
                allowed = (lockType == READ_LOCK || lock.owner == Thread.currentThread());

                // don't allow a new update lock if there are read locks in place
                if( allowed && lockType == UPDATE_LOCK ) {
                    allowed = ( lock.readLockCount == 0 );
                }

            } else {
                // With no write or update lock held, reads and writes are granted even alongside
                // existing readers, and an update lock is never granted. An update lock therefore
                // needs the calling thread to hold the write lock first, with no read locks
                // counted.
                allowed = (lockType != UPDATE_LOCK);
            }

        }

        return allowed;
    }

    /**
     * This method acquires a lock of the given type on the specified model.
     *
     * @param model The WmiModel to be locked
     * @param lockType The type of lock to acquire
     * @param wait  If the lock cannot be acquired, then this flag
     *              determines if the method should wait until it can
     *              acquire the lock or simply return a false status
     * @return boolean Returns true if the lock was acquired, false otherwise
     */
    private static boolean acquireLock( WmiModel model, int lockType, boolean wait )
    {
        boolean acquired = false;

        if( model == null )
        {
            return false;
        }

        synchronized(monitor)
        {
            WmiMathDocumentModel document = model.getDocument();
            WmiModelLock lock = document.getLock();
            boolean ok = true;

            /*
             *  If there is no lock or it is not enabled, then don't
             *  perform the lock checks.
             */
            if (lock == null || !lock.enabled) {
                // Nothing is counted on this path, so the caller must not call the matching
                // unlock.
                return false;
            }

            // canLock enters the same monitor again. Java monitors are reentrant, so the check and
            // the increment happen with no other thread changing the counts between them.
            if( canLock( model, lockType ) )
            {
                ok = true;
                incrementLockCount( lock, lockType );
                acquired = true;
            }
            else if( wait )
            {
                ok = true;
                java.lang.System.currentTimeMillis();

                // This is a loop rather than a single wait. A notifyAll from any document's
                // release, a timeout or a spurious wakeup all lead back to a recheck.
                while (!canLock( model, lockType )) {
                    try {

                        java.lang.System.currentTimeMillis();
                        dumpLockTime(document, lockType, /*acquiring*/true, /*waiting*/true);
                        // Releases wake this wait through notifyAll. Otherwise it returns after
                        // 10,000,000 ms, about 2.8 hours, and the loop checks again.
                        monitor.wait( LOCK_WAIT_TIMEOUT );

                    } catch( InterruptedException ie ) {

                        // Interruption abandons the request without counting it. notifyAll passes
                        // the wakeup on so that other waiters recheck.
                        WmiErrorLog.log( ie );
                        ok = false;
                        monitor.notifyAll();
                        break;

                    } catch( WmiLockTimeoutException lockException ) {

                        // the timeout exception has occurred, so break
                        // out of the acquire loop

                        WmiErrorLog.log( lockException );
                        ok = false;
                        monitor.notifyAll();
                        break;
                    }

                    if( !lock.enabled )
                    {
                        // we were waiting for the lock
                        // and now we have been disabled.  Abort
                        // the lock op.
                        ok = false;
                        monitor.notifyAll();
                        break;
                    }
                }

                // ok is still true only when the loop ended because canLock returned true.
                if( ok )
                {
                    incrementLockCount( lock, lockType );
                    acquired = true;
                }
            }

            if (acquired) {
                dumpLockTime(document, lockType, /*acquiring*/true, /*waiting*/false);
            }
        }

        return acquired;
    }

    /**
     * Make sure the lock counts are correctly managed and that
     * the correct thread is set as the owner of a WRITE lock.
     *
     * @param lock WmiModelLock being changed
     * @param lockType The type of lock being acquired
     */
    private static void incrementLockCount( WmiModelLock lock, int lockType ) {
        if( lock != null ) {
            switch( lockType ) {
            case READ_LOCK:
                lock.readLockCount++;
                break;
            case WRITE_LOCK:
                lock.writeLockCount++;
                // Each nested write acquisition repeats this assignment. canLock admits a second
                // write only from the owner, so the owner stays the same thread.
                lock.owner = Thread.currentThread();
                break;
            case UPDATE_LOCK:
                lock.updateLockCount++;
                break;
            }
        }
    }

    /**
     * This method will release a lock previously obtained with the
     * acquireLock method.
     *
     * @param model
     *      The WmiModel to be unlocked
     * @param lockType
     *      The type of lock to released
     */
    private static void releaseLock( WmiModel model, int lockType ) {

        if( model == null ) {
            WmiErrorLog.log( new IllegalArgumentException( "null model!" ) );
            return;
        }

        WmiModelLock lock = null;
        WmiMathDocumentModel document = model.getDocument();

        synchronized( monitor ) {
            try {
                lock = document.getLock();

                if( lock == null ) {
                    throw new WmiMissingModelLockException( model );
                }

                switch( lockType ) {
                case READ_LOCK:
                    if( lock.readLockCount > 0 ) {
                        lock.readLockCount--;
                    } else {
                        // These exceptions are thrown and caught within this method. An unmatched
                        // release is logged, leaves the counts unchanged and never reaches the
                        // caller.
                        throw new WmiCorruptedModelLockException( model );
                    }
                    break;
                case UPDATE_LOCK:
                    if( lock.updateLockCount > 0 ) {
                        lock.updateLockCount--;
                    } else {
                        throw new WmiCorruptedModelLockException( model );
                    }
                    break;
                case WRITE_LOCK:
                    // owner is cleared only when the last nested write lock goes, so the holder
                    // keeps its update and write rights until then.
                    if( lock.writeLockCount == 1 ) {
                        lock.writeLockCount--;
                        lock.owner = null;
                    } else if( lock.writeLockCount > 0 ) {
                        lock.writeLockCount--;
                    } else {
                        throw new WmiCorruptedModelLockException( model );
                    }
                    break;
                }
            } catch( WmiMissingModelLockException unlockException ) {

                WmiErrorLog.log(new Exception("Missing model lock"));

            } catch( WmiCorruptedModelLockException unlockException ) {

                WmiErrorLog.log(new Exception("Corrupted model lock") );

            }

            // This runs even after a logged error, so waiters are always woken and recheck.
            dumpLockTime(document, lockType, /*acquiring*/false, /*waiting*/false);

            monitor.notifyAll();
        }
    }

    /**
     * This replaces any thread set earlier. clearReadExclusionThread clears it no matter which
     * thread calls it.
     */
    public static void setReadExclusionThread()
    {
        readExclusionThread = Thread.currentThread(); 
    }

    public static void clearReadExclusionThread()
    { 
        readExclusionThread = null; 
    }

    /**
     * Hook for tracing lock events; currently does nothing.
     */
    private static void dumpLockTime(WmiMathDocumentModel document, int lockType, boolean acquiring, boolean waiting)
    {
    }


// DEAD-LOCK DETECTION
//
//  The goal of the DeadlockDetector class is to monitor the acquisition of
//  read and write locks to find any threads that have been waiting for
//  a suspicious length of time.
//

    private static class DeadlockDetector implements Runnable {

        /**
         *  The elapsed times that are allowed for being granted a read or
         *  write lock before considering it a potential dead-lock.
         */
        private static final long READ_REPORT_THRESHOLD  = 1000L;
        private static final long WRITE_REPORT_THRESHOLD = 3000L;

        /**
         *  The singleton instance of the deadlock detector object.
         */
        private static DeadlockDetector _instance = null;

        /**
         * A value of -1 means no start time is recorded; run only tests values above 0.
         */
        private long readLockTime  = -1;
        private long writeLockTime = -1;


        public void run() {
            // This holds this object's monitor for the whole loop, which never exits. It polls
            // every 100 ms, so a write lock started at time t is reported between t+3000 and
            // roughly t+3100 ms.
            synchronized( this ) {
                while( true ) {

                    try {
                        // Interrupts are swallowed and the loop continues.
                        Thread.sleep( 100 );
                    } catch( InterruptedException intExc ) {
                        // do nothing
                    }

                    long currentTime = java.lang.System.currentTimeMillis();

                    // Each start time is reported at most once, because it is reset to -1 right
                    // after the warning.
                    if( readLockTime > 0 &&
                            ( currentTime - readLockTime > READ_REPORT_THRESHOLD ) ) {
                        WmiConsoleLog.logMessage( WmiConsoleLog.WmiMessageSeverity.WARNING,
                                WmiModelLock.class,
                                getTimeStamp() + ": potential read deadlock" );

                        // reset read time so we don't report it again
                        readLockTime = -1;
                    }

                    if( writeLockTime > 0 &&
                            ( currentTime - writeLockTime > WRITE_REPORT_THRESHOLD ) ) {
                        WmiConsoleLog.logMessage( WmiConsoleLog.WmiMessageSeverity.WARNING,
                                WmiModelLock.class,
                                getTimeStamp() + ": potential write deadlock" );

                        // reset write time so we don't report it again
                        writeLockTime = -1;
                    }
                }
            }
        }

        private void reportBlockedAccess( WmiMathDocumentModel document, int lockType ) {
            String type = null;

            if( lockType == READ_LOCK ) {
                type = "read";
            } else if( lockType == WRITE_LOCK ) {
                type = "write";
            } else if( lockType == UPDATE_LOCK ) {
                type = "update";
            }

            // Other lock types produce no message.
            if( type != null ) {
                WmiConsoleLog.logMessage( WmiConsoleLog.WmiMessageSeverity.INFO,
                        WmiModelLock.class,
                        "Blocked " + type + " lock attempt" );
            }
        }


        private void queue(WmiMathDocumentModel document, int lockType) {
            WmiModelLock lock = document.getLock();

            if( lockType == READ_LOCK ) {
                // A start time is recorded only when exactly one lock of this type is counted.
                if( lock.readLockCount == 1 ) {
                    readLockTime = java.lang.System.currentTimeMillis();
                }
            } else if( lockType == WRITE_LOCK ) {
                if( lock.writeLockCount == 1 ) {
                    writeLockTime = java.lang.System.currentTimeMillis();
                }
            }
        }

        private void dequeue(WmiMathDocumentModel document, int lockType) {
            WmiModelLock lock = document.getLock();

            if( lockType == READ_LOCK ) {
                // The clock is cleared only when no lock of this type remains.
                if( lock.readLockCount == 0 ) {
                    readLockTime = -1;
                }
            } else if( lockType == WRITE_LOCK ) {
                if( lock.writeLockCount == 0 ) {
                    writeLockTime = -1;
                }
            }
        }

        private String getTimeStamp() {
            long ms = java.lang.System.currentTimeMillis();
            Date date = new Date( ms );

            java.util.Calendar cal = Calendar.getInstance();
            cal.setTime( date );

            // Calendar.HOUR is the 12-hour field, 0 to 11, and is not zero-padded. For example,
            // 14:03:07 gives "<2:03:07 PM>  " and 12:05:00 gives "<0:05:00 PM>  ".
            int hour = cal.get( Calendar.HOUR );
            int minutes = cal.get( Calendar.MINUTE );
            int seconds = cal.get( Calendar.SECOND );

            String min = (minutes < 10) ? "0" + minutes : Integer.toString( minutes );
            String sec = (seconds < 10) ? "0" + seconds : Integer.toString( seconds );

            int ampm = cal.get( Calendar.AM_PM );
            // Calendar.AM_PM is 0 for AM and 1 for PM.
            String ampmString = (ampm == 0) ? " AM" : " PM";

            return  "<" + hour + ":" + min + ":" + sec + ampmString + ">  ";
        }
    }

}
