package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.util.WmiMutex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

/** 
 * WmiUpdateScheduler uses a timer to schedule and execute tasks (such as 
 * updating views) after an user interaction has ceased.  There is an internal
 * timer which periodically checks the time since the last user interaction 
 * and if it is 'long enough', executes the supplied Runnable.  A 'long enough'
 * interval is given by getUpdateIntervalThreshold().  The ping method
 * should be called to reset the counter each time a user interaction is 
 * detected.  
 * 
 */
public class WmiUpdateScheduler implements ActionListener {
    
    private static final int UPDATE_INTERVAL_THRESHOLD = 100;
    /**
     * Computed once, when the class loads, so every scheduler created within 5 s of that moment
     * waits until it has passed.
     */
    private static final long STARTUP_FUDGE = System.currentTimeMillis() + 5000; // 5 seconds
    
    private WmiMutex monitor = new WmiMutex();
    /**
     * This initializer calls the overridable threshold method before any subclass constructor body
     * runs.
     */
    private long targetTime = System.currentTimeMillis() + getUpdateIntervalThreshold();
    
    protected Timer timer;
    private Runnable action;

    
    /**
     * Constructs the scheduler with a Runnable action and starts the timer.
     * When the timer is ticked the current time is checked against the
     * target time.  If it has passed, the action is invoked and the timer is
     * stopped.  Ping restarts the timer and pushes the target time back.
     * 
     * @param updateAction action to be invoked when the update interval threshold is 
     * achieved.
     */
    public WmiUpdateScheduler(Runnable updateAction) {
        // For example, with the class loaded at time t and the scheduler built at t+1000, the
        // target is max(t+1100, t+5000) = t+5000.
        targetTime = Math.max(targetTime, STARTUP_FUDGE);
        // The timer ticks every threshold period (100 ms by default) and repeats until the action
        // has run.
        timer = new Timer(getUpdateIntervalThreshold(), this);
        timer.setRepeats(true);
        timer.start();
        action = updateAction;
    }

    /**
     * Timer tick: runs the action once the target time has passed 
     */
    public void actionPerformed(ActionEvent e) {
        boolean locked = false;
        try {
    
            // Waits at most half the threshold for the monitor. If it is not acquired, this tick
            // does nothing and the next tick retries.
            locked = monitor.acquire(getUpdateIntervalThreshold() / 2);
            if (locked && System.currentTimeMillis() > targetTime) {
                action.run();
                // The action runs at most once per quiet period, because ping restarts the timer.
                timer.stop();
            }
        } catch (InterruptedException e1) {
            // not interuptable
        } finally {
            if (locked) {
                monitor.release();
            }
        }
    }
    
    /**
     * Returns the amount of time in milliseconds that must elapse without any 
     * pings before the scheduled action will execute
     */
    protected int getUpdateIntervalThreshold() {
        return UPDATE_INTERVAL_THRESHOLD;
    }
    
    /**
     * Reset the timer since we are still in the mid of stuff happening 
     */
    public void ping(){
        boolean locked = false;
        try {
            locked = monitor.acquire(getUpdateIntervalThreshold() / 2);
            if (locked) {
                // max() keeps a later target, such as the startup delay, from being pulled
                // earlier.
                targetTime = Math.max(System.currentTimeMillis() + getUpdateIntervalThreshold(), targetTime);
                if ( ! timer.isRunning() ) {
                    timer.start();
                }
            }
        } catch (InterruptedException e) {
            // An interrupted ping is dropped, leaving the target time unchanged.
            return; // we couldn't get the monitor, don't bother
        } finally {
            if (locked) {
                monitor.release();
            }
        }
    }
}
