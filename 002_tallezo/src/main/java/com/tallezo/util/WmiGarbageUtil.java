package com.tallezo.util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Delays requests for garbage collection.  If there is an additional request
 * for gc, the current pending request will simply be postponed.
 *
 */
public class WmiGarbageUtil {
    private static Timer timer=new Timer(true);
    private static GCTask gcTask=new GCTask();
    private static final long WAIT_PERIOD=50;
    private static final long DELAY=150;
    private static boolean isRunning=false;
    private static final Object monitor=new Object();

    /**
     * If there is no pending request for garbage collection,
     * it schedule a gc job otherwise, the timer is just reset.
     */
    public static void requestGC() {
        // A request while a task is pending only restarts its countdown, so a burst of requests
        // leads to a single collection about 150 ms after the last one.
        synchronized(monitor) {
            if(isRunning) {
                gcTask.resetElapsedTime();
            } else {
                isRunning=true;
                gcTask=new GCTask();
                timer.schedule(gcTask,DELAY);
            }
        }
    }

    private static class GCTask extends TimerTask {
        private long elapsedTime=0;
        public void run() {
            synchronized(monitor) {
                while(elapsedTime<DELAY) {
                    try {
                        elapsedTime+=WAIT_PERIOD;
                        // wait releases monitor so that requestGC can reset elapsedTime meanwhile.
                        // Each wake-up counts as a full 50 ms, even if it comes early.
                        monitor.wait(WAIT_PERIOD);
                    } catch(InterruptedException e) {
                    }
                }
                // Cleared before collecting, so the next request schedules a new task.
                isRunning=false;
                System.gc();
            }
        }
        public void resetElapsedTime() {
            elapsedTime=0;
        }
    }
}
