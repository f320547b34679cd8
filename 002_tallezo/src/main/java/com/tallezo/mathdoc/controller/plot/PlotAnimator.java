/*
 * Plays a 2D plot animation by having a daemon java.util.Timer call the model's
 * advanceAnimation(true) at a fixed rate. start and stop create or cancel the single AnimatorTask,
 * whose presence serves as the running flag. setInterval reschedules a running task from the time
 * of the last frame, so the rhythm carries over.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotException;

import java.util.Timer;
import java.util.TimerTask;

public class PlotAnimator {
    
    private int interval = 0;
    private long lastUpdate;
    private Timer timer = null;
    private AnimatorTask task = null;
    private Plot2DModel model = null;
    
    
    public PlotAnimator(Plot2DModel model, int interval) {
        if(model == null) {
            throw new IllegalArgumentException("Must have a valid model for an animation timer.");
        }
        // A daemon timer, so it never keeps the JVM alive on its own.
        this.timer = new Timer(true);
        this.model = model;
        // Intervals below 1 ms are raised to 1 because scheduleAtFixedRate rejects a period that
        // is not positive.
        if(interval < 1) {
            interval = 1;
            WmiErrorLog.log(new PlotException("Cannot set animation frame interval to less than 1ms. Setting to 1ms."));
        }
        this.interval = interval;
    }
    
    public void setModel(Plot2DModel model) {
        this.model = model;
    }
    
    private void advanceFrame() {
        // advance the model to its next animation frame
        this.model.advanceAnimation(true);
    }
    
    public void start() {
        // Calling start while the animation is running does nothing; the first frame fires
        // immediately.
        if(this.task == null) {
            this.task = new AnimatorTask();
            this.timer.scheduleAtFixedRate(this.task, 0, this.interval);
        }
    }
    
    public void stop() {
        if(this.task != null) {
            this.task.cancel();
            this.task = null;
        }
    }
    
    public void setInterval(int interval) {
        if(interval < 1) {
            interval = 1;
            WmiErrorLog.log(new PlotException("Cannot set animation frame interval to less than 1ms."));
        }
        this.interval = interval;
        if(this.task != null) {
            this.task.cancel();
            this.task = new AnimatorTask();
            // Waits out the rest of the new interval since the last frame: a last frame at 1000
            // ms, a new interval of 50 and a current time of 1020 give a 30 ms delay, and if more
            // time has passed the delay is 0.
            long firstFrameDelay = Math.max(0, this.lastUpdate + this.interval - System.currentTimeMillis());
            this.timer.scheduleAtFixedRate(this.task, firstFrameDelay, this.interval);
        }
    }
    
    public int getInterval() {
        return this.interval;
    }

    public boolean isAnimationRunning() {
        return this.task != null;
    }
    
    
    private class AnimatorTask extends TimerTask {

        public void run() {
            long startTime = System.currentTimeMillis();
            lastUpdate = startTime;
            advanceFrame();
        }
        
    }
    
}
