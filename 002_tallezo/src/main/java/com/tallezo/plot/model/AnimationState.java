package com.tallezo.plot.model;

import com.tallezo.plot.PlayingEnum;

import java.util.Observable;

/**
 * The animation of a plot: its frames, its current frame, its direction and speed, and whether
 * it plays. Observers hear of each change of frame.
 */
public class AnimationState extends Observable {

    public static final int FORWARD = 1;
    public static final int BACKWARD = 2;
    public static final int OSCILLATE = 3;

    private final int frames;
    private int frame = 0;
    private int direction = FORWARD;
    private int speed = 10;
    private PlayingEnum playing = PlayingEnum.STOP;

    public AnimationState(int frames) {
        this.frames = frames;
    }

    public int getNoFrames() {
        return frames;
    }

    public int getFrame() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = Math.max(0, Math.min(frames - 1, frame));
        setChanged();
        notifyObservers(this);
    }

    public boolean isDirectionBackward() {
        return direction == BACKWARD;
    }

    public boolean isDirectionOscillate() {
        return direction == OSCILLATE;
    }

    /**
     * Frames per second.
     */
    public int getSpeed() {
        return speed;
    }

    public boolean isPlaying() {
        return playing != PlayingEnum.STOP;
    }

    /**
     * Starts or stops the animation; notify tells the observers.
     */
    public void setPlaying(PlayingEnum playing, boolean notify) {
        this.playing = playing;
        if (notify) {
            setChanged();
            notifyObservers(this);
        }
    }
}
