/*
 * Tracks startup progress from the time this class is initialised, estimating a percentage from
 * elapsed time and loaded class count against expected values, reporting it to an optional
 * monitor, and letting threads block until startupComplete is called.
 */
package com.tallezo.util;

import java.lang.reflect.Method;

public class WmiStartup {
    private WmiStartup() {
    }

    protected static boolean printTiming = false;
    protected static long startTime = System.currentTimeMillis();
    private static long expectedTime = (long)0;
    private static long expectedClassCount = (long)0;
    private static Method classcountMethod = null;
    private static WmiStartupMonitor startupMonitor=null;

    public static void setExpectedStartupTime(long ms) {
	expectedTime = ms;
    }

    public static void setExpectedClassCount(int cc) {
	expectedClassCount = (long)cc;
    }

    protected static boolean startupPercentageKnown() {
	if (expectedTime == (long)0 && expectedClassCount == (long)0)
	    return false;
	return true;
    }

    public static long getTime() {
	return System.currentTimeMillis() - startTime;
    }

    /**
     * Never negative: once the expected time has passed this returns 0.
     */
    public static long estimateTimeLeft() {
        return Math.max(expectedTime - getTime(),0);
    }

    public static int getClassCount() {
	try {
	    ClassLoader cl = WmiStartup.class.getClassLoader();
	    // The count comes by reflection from this class's loader, so it works when that loader is
	    // a WmiProfilingClassLoader; loaders without getClassCount give 0.
	    if (classcountMethod == null) classcountMethod = cl.getClass().getMethod("getClassCount", null);
	    Integer ret = (Integer)classcountMethod.invoke(cl,null);
	    return ret.intValue();
	} catch (NoSuchMethodException nsme) {
	    return 0;
	} catch (Exception e) {
	    System.err.println("EXCEPTION: " + e);
	    e.printStackTrace();
	    return 0;
	}
    }

    protected static void debugPrint(String output) {
    }

    /**
     * Averages only the expectations that are set: expected 2000 ms with 1000 elapsed gives 50,
     * expected 400 classes with 300 loaded gives 75, so (50+75)/2 = 62. The result is not capped
     * at 100.
     */
    public static int percentDone() {
        int p=0;
        int div=0;
        if(expectedTime!=0) {
            ++div;
            p+=(int)(getTime()*100/((double)expectedTime));
        }
        if(expectedClassCount!=0) {
            ++div;
            p+=(int)(getClassCount()*100/((double)expectedClassCount));
        }
        if(div==0)
            return 0;
        return (p/div);
    }
    
    /**
     * Only the percentage reaches the monitor.
     */
    public static void progress(String text) {
        if(startupMonitor!=null)
            startupMonitor.showProgress(percentDone());
    }

    public static void setStartupMonitor(WmiStartupMonitor sm) {
        assert(sm!=null) : "call startupComplete instead";
        startupMonitor=sm;
    }

    private static Object startupWaiters=new Object();

    //notify thread waiting for startup completion
    public static void startupComplete() {
        // Clearing the monitor makes later progress calls do nothing.
        startupMonitor=null; //use for nothing more
        synchronized(startupWaiters) {
            startupWaiters.notifyAll();
            // Nulling the lock object after notifying makes later waiters skip waiting.
            startupWaiters=null;//cause waitForStartupCompletion to return immediately.
        }
    }

    //these method performs interruptible wait and then sleep for the specified time
    public static void waitForStartupCompletion(int sleepTime) {
        // The field is copied and checked again inside the lock, so a waiter arriving after
        // completion does not wait; the wait is bounded by the time left plus ten seconds.
        Object waiters=startupWaiters;
        if(waiters!=null) {
            try {
                synchronized(waiters) {
                    if(startupWaiters!=null)
                        waiters.wait(estimateTimeLeft()+10*1000);
                }
                // The sleep only happens when startup had not completed before the call.
                if(sleepTime>0)
                    Thread.sleep(sleepTime);
            } catch(InterruptedException e) { }
        }
    }

}
