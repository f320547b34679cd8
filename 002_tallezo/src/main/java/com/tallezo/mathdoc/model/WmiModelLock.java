package com.tallezo.mathdoc.model;

import com.tallezo.mathdoc.exception.WmiCorruptedModelLockException;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiLockTimeoutException;
import com.tallezo.mathdoc.exception.WmiMissingModelLockException;

/**
 * Each document owns one lock holding per-type counts. All counts of every document are guarded by
 * the single static monitor.
 */
public final class WmiModelLock {

    // amount of time to wait for a lock (10^7 milliseconds)
    private static final int LOCK_WAIT_TIMEOUT = 10000000;

    // possible locks
    public final static int NO_LOCK = -1;
    public final static int READ_LOCK = 0;
    public final static int WRITE_LOCK = 1;
    public final static int UPDATE_LOCK = 2;

    private static Object monitor = new Object();
    private static boolean noWait = false;

    WmiMathDocumentModel document = null;
    int readLockCount = 0;
    int writeLockCount = 0;
    int updateLockCount = 0;
    Thread owner = null;

    /**
     * A disabled lock refuses new acquisitions. Threads already waiting notice this only after
     * they next wake.
     */
    boolean enabled = true;
    
    public WmiModelLock(WmiMathDocumentModel model) {
        document = model;
    }

    public void disable() {
        enabled = false;
    }

    // read lock
    public static boolean readLock(WmiModel model, boolean wait) {
        // The acquire methods return false for a null model, a missing or disabled lock, an
        // unavailable lock when wait is false, or an interrupted wait.
        return acquireLock(model, READ_LOCK, wait);
    }
    public static void readUnlock(WmiModel model) {
        releaseLock(model, READ_LOCK);
    }

    // write lock - records the current thread as owner; while held, only
    // read locks or locks requested by the owner can be acquired
    public static boolean writeLock(WmiModel model, boolean wait) {
        return acquireLock(model, WRITE_LOCK, wait);
    }
    public static void writeUnlock(WmiModel model) {
        releaseLock(model, WRITE_LOCK);
    }

    // update lock - only available to the write lock owner while no read locks are outstanding
    public static boolean updateLock(WmiModel model, boolean wait) {
        return acquireLock(model, UPDATE_LOCK, wait);
    }
    public static void updateUnlock(WmiModel model) {
        releaseLock(model, UPDATE_LOCK);
    }

    // is there a lock?
    public static boolean hasLock(WmiModel model, int type) {
        // For a type other than the three constants, this is true whenever the document has a lock
        // object.
        if (getLock(model, type) != null) {
            return true;
        } else {
            return false;
        }
    }

    // does current thread own write lock?
    public static boolean ownsWriteLock(WmiModel model) {
        boolean owner = false;
        WmiModelLock lock = getLock(model, WRITE_LOCK);
        if ((lock != null) && (lock.writeLockCount > 0)) {
            owner = (lock.owner == Thread.currentThread());
        }
        return owner;
    }

    // does current thread own update lock?
    public static boolean ownsUpdateLock(WmiModel model) {
        boolean owner = false;
        // Only write acquisitions record an owner. Update locks are granted only to that write
        // owner, so this compares against it.
        WmiModelLock lock = getLock(model);
        if ((lock != null) && (lock.updateLockCount > 0)) {
            owner = (lock.owner == Thread.currentThread());
        }
        return owner;
    }

    // return the lock object
    private static WmiModelLock getLock(WmiModel model) {

        // document model owns the lock
        WmiMathDocumentModel docModel;
        WmiModelLock lock = null;

        docModel = model.getDocument();
        synchronized (monitor) {
            lock = docModel.getLock();
        }
        return lock;
    }

    // return the lock object, provided count for a given type is > 0, otherwise null
    private static WmiModelLock getLock(WmiModel model, int type) {

        // document model owns the lock
        WmiMathDocumentModel docModel;
        WmiModelLock lock = null;

        docModel = model.getDocument();
        synchronized (monitor) {
            lock = docModel.getLock();
            switch (lock == null ? NO_LOCK : type) {
                case READ_LOCK:
                    if (lock.readLockCount == 0) {
                        lock = null;
                    }
                    break;
                case WRITE_LOCK:
                    if (lock.writeLockCount == 0) {
                        lock = null;
                    }
                    break;
                case UPDATE_LOCK:
                    if (lock.updateLockCount == 0) {
                        lock = null;
                    }
                    break;
                default:
                    break;
            }
        }
        return lock;
    }

    
    // check if the lock can be acquired without waiting
    protected static boolean canLock(WmiModel model, int type) {
        boolean cando = true;

        if (model == null) {
            return false;
        }

        // Rules: while an update lock is held, only the owner thread may lock. While a write lock
        // is held, anyone may read, and the owner may also write, or update when no reads remain.
        // Otherwise read and write are granted but update is not. Outstanding reads never block a
        // write.
        synchronized (monitor) {
            WmiModelLock lock = null;
            WmiMathDocumentModel docModel;

            docModel = model.getDocument();
            lock = docModel.getLock();
            
            if (lock.updateLockCount > 0) {
                cando = (lock.owner == Thread.currentThread());
            } else if (lock.writeLockCount > 0) {
                cando = (type == READ_LOCK) || ((lock.owner == Thread.currentThread()));
                if (cando && (type == UPDATE_LOCK)) {
                    // an update lock cannot be acquired while read locks are outstanding
                    cando = (lock.readLockCount == 0);
                }
            } else {
                cando = (type != UPDATE_LOCK);
            }
        }

        return cando;
    }

    private static boolean acquireLock(WmiModel model, int type, boolean wait) {
        boolean locked = false;

        // if model is null, exit immediately
        if (model != null) {
            synchronized (monitor) {

                // find the locking object from the model's document
                WmiMathDocumentModel docModel;
                WmiModelLock lock;

                docModel = model.getDocument();
                lock = docModel.getLock();
                // A missing or disabled lock fails at once, even when wait is true.
                if (lock != null && lock.enabled) {
                    if (canLock(model, type)) {

                        // lock available, increment the appropriate counter
                        incrementLockCount(lock, type);
                        locked = true;

                    } else if (wait) {

                        // lock unavailable, wait until it can be acquired
                        long startTime = System.currentTimeMillis();

                        boolean createLock = true;
                        do {
                            try {
                                startTime = System.currentTimeMillis();
                                // the time-out check is disabled
                                if (false) {
                                    throw new WmiLockTimeoutException(model);
                                }

                                // Waiting releases the monitor until a notifyAll or the timeout,
                                // which is about 2.8 hours. Any wake-up loops back to canLock, so
                                // the wait lasts until the lock is available, disabled or
                                // interrupted.
                                monitor.wait(LOCK_WAIT_TIMEOUT);
                                if (!lock.enabled) {
                                    // abort wait if the lock has been disabled
                                    createLock = false;
                                    monitor.notifyAll();
                                    break;
                                }
                            } catch (InterruptedException ie) {
                                // interrupted, prevent lock creation
                                // and notify all waiting threads to check for successful lock.
                                WmiErrorLog.log(ie);
                                Thread.currentThread().interrupt();
                                // The interrupt is logged and the acquisition returns false. No
                                // count is changed.
                                createLock = false;
                                monitor.notifyAll();
                                break;
                            } catch (WmiLockTimeoutException ex) {
                                WmiErrorLog.log(ex);
                                createLock = false;
                                monitor.notifyAll();
                                break;
                            }

                        } while (!canLock(model, type));

                        if (createLock) {
                            incrementLockCount(lock, type);
                            locked = true;
                        }
                    }
                }
            }
        }
        return locked;
    }

    // increment the lock count for a given type of lock
    private static void incrementLockCount(WmiModelLock lock, int type) {
        if (lock != null) {
            switch (type) {
                case READ_LOCK:
                    lock.readLockCount++;
                    break;
                case WRITE_LOCK:
                    lock.writeLockCount++;
                    // The owner is overwritten on each write acquisition. While a write lock is
                    // held, canLock lets only the owner take another, so nested counts belong to
                    // one thread.
                    lock.owner = Thread.currentThread();
                    break;
                case UPDATE_LOCK:
                    lock.updateLockCount++;
                    break;
                default:
                    break;
            }
        }
    }

    // release a lock of the input type (decrements the appropriate counter)
    private static void releaseLock(WmiModel model, int type) {

        // if model is null, exit immediately
        if (model == null) {
            // A null model is logged rather than thrown.
            WmiErrorLog.log(new IllegalArgumentException("null model!"));
            return;
        }

        // find the model lock object
        WmiModelLock lock = null;

        // document model owns the lock
        WmiMathDocumentModel docModel;
        docModel = model.getDocument();

        // look for the existing lock and decrement the appropriate lock count
        // handle exceptions by logging them.
        synchronized (monitor) {
            try {

                lock = docModel.getLock();
                if (lock == null) {
                    throw new WmiMissingModelLockException(model);
                }

                switch (type) {
                    case READ_LOCK:
                        if (lock.readLockCount > 0) {
                            lock.readLockCount--;
                        } else {
                            throw new WmiCorruptedModelLockException(model);
                        }
                        break;
                    case WRITE_LOCK:
                        // The owner is cleared only by the last write release, so nested write
                        // locks need matching unlocks. Release does not check which thread calls
                        // it.
                        if (lock.writeLockCount == 1) {
                            lock.writeLockCount = 0;
                            lock.owner = null;
                        } else if (lock.writeLockCount > 0) {
                            lock.writeLockCount--;
                        } else {
                            throw new WmiCorruptedModelLockException(model);
                        }
                        break;
                    case UPDATE_LOCK:
                        if (lock.updateLockCount > 0) {
                            lock.updateLockCount--;
                        } else {
                            throw new WmiCorruptedModelLockException(model);
                        }
                        break;
                    default:
                        break;
                }
            } catch (WmiMissingModelLockException ex) {
                // Both lock errors are logged and swallowed, and the counts stay unchanged.
                WmiErrorLog.log(new Exception("Missing model lock"));
            } catch (WmiCorruptedModelLockException ex) {
                WmiErrorLog.log(new Exception("Corrupted model lock"));
            }
            // Every release, even a failed one, wakes all waiters so they re-check canLock.
            monitor.notifyAll();
        }
    }
}
