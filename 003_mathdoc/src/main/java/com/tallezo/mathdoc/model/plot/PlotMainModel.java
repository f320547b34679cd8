package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.controller.plot.PlotAnimator;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelObserver;
import com.tallezo.mathdoc.view.PlotExportableView;
import com.tallezo.mathdoc.view.WmiView;

/**
 * The top node of a plot: its canvas, its mouse mode and its animation.
 */
public abstract class PlotMainModel extends AbstractPlotModel {

    /**
     * What a mouse drag in the plot does. The first four keep the order of the transform
     * command's mode numbers.
     */
    public static enum MouseMode {
        NONE, PROBE, SCALE, TRANSLATE, ROTATE, CLICK_AND_DRAG
    }

    /**
     * What the point probe reports.
     */
    public static enum ProbeInfo {
        NONE, CURSOR, NEARDATUM, NEARLINE
    }

    private MouseMode mouseMode = MouseMode.NONE;
    private ProbeInfo probeInfo = ProbeInfo.CURSOR;

    private int frameNumber = 0;
    private int frameStep = 1;
    private PlotAnimator animator = null;

    protected PlotMainModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotTopLevelAttributeSet();
    }

    /**
     * 2 for a 2-D plot, 3 for a 3-D plot.
     */
    public abstract int getDimensions();

    /**
     * The canvas child of this plot, or null.
     */
    public PlotCanvasModel getCanvasModel() throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            WmiModel child = getChild(i);
            if (child instanceof PlotCanvasModel) {
                return (PlotCanvasModel) child;
            }
        }
        return null;
    }

    public MouseMode getMouseMode() {
        return mouseMode;
    }

    public void setMouseMode(MouseMode mode) {
        this.mouseMode = mode != null ? mode : MouseMode.NONE;
    }

    /**
     * Sets the mode by its number (the transform command's MOUSE_MODE_ values).
     */
    public void setMouseMode(int mode) {
        MouseMode[] modes = MouseMode.values();
        setMouseMode(mode >= 0 && mode < modes.length ? modes[mode] : MouseMode.NONE);
    }

    public ProbeInfo getProbeInfo() {
        return probeInfo;
    }

    /**
     * The handler that re-evaluates a smartplot: a 2-D plot has one, other plots give null.
     */
    public Plot2DModel.SmartplotHandlerInterface getSmartHandler() {
        return null;
    }

    //
    // Animation
    //

    /**
     * The number of animation frames: the frames on the canvas or in its views.
     */
    public int getFrameCount() throws WmiNoReadAccessException {
        int count = 0;
        PlotCanvasModel canvas = getCanvasModel();
        if (canvas != null) {
            for (int i = 0; i < canvas.getChildCount(); i++) {
                WmiModel child = canvas.getChild(i);
                if (child instanceof Plot2DAnimationFrameModel) {
                    count++;
                } else if (child instanceof PlotViewModel) {
                    PlotViewModel view = (PlotViewModel) child;
                    for (int j = 0; j < view.getChildCount(); j++) {
                        count += view.getChild(j) instanceof Plot2DAnimationFrameModel ? 1 : 0;
                    }
                }
            }
        }
        return count;
    }

    public boolean isAnimation() {
        try {
            return getFrameCount() > 0;
        } catch (WmiNoReadAccessException e) {
            return false;
        }
    }

    public int getFrameNumber() {
        return frameNumber;
    }

    /**
     * Shows the given frame, counted from 1 as the plot menu's First Frame gives it; -1, from
     * Last Frame, is the last one.
     */
    public void setFrameNumber(int frame, boolean notify) {
        showFrame(frame < 0 ? Integer.MAX_VALUE : frame - 1, notify);
    }

    /**
     * Shows the frame of the given index (from 0); notify makes the plot's views redraw.
     */
    public void showFrame(int frame, boolean notify) {
        int count = 0;
        try {
            count = getFrameCount();
        } catch (WmiNoReadAccessException e) {
            count = 0;
        }
        frameNumber = count > 0 ? Math.max(0, Math.min(frame, count - 1)) : 0;
        if (notify) {
            animationAttributeChangeNotify();
        }
    }

    /**
     * Moves the animation on by the given number of frames.
     */
    public void advanceFrame(int frames) {
        showFrame(frameNumber + frames, true);
    }

    /**
     * Moves to the next frame in the animation's direction (1 forward, 2 backward, 3 forward
     * and back). At the last frame a continuous animation starts over, a single one stops.
     */
    public void advanceAnimation(boolean notify) {
        int count = 0;
        try {
            count = getFrameCount();
        } catch (WmiNoReadAccessException e) {
            return;
        }
        if (count <= 1) {
            return;
        }
        PlotTopLevelAttributeSet attributes = (PlotTopLevelAttributeSet) attributes();
        int direction = attributes != null ? attributes.getAnimationDirection() : PlotExportableView.DIRECTION_FORWARDS;
        boolean continuous = attributes != null && attributes.getContinuous();
        if (direction == PlotExportableView.DIRECTION_BACKWARDS) {
            frameStep = -1;
        } else if (direction == PlotExportableView.DIRECTION_FORWARDS) {
            frameStep = 1;
        }
        int next = frameNumber + frameStep;
        if (next >= count || next < 0) {
            if (direction == PlotExportableView.DIRECTION_OSCILLATE) {
                frameStep = -frameStep;
                next = frameNumber + frameStep;
            } else {
                next = frameStep > 0 ? 0 : count - 1;
            }
            if (!continuous && (direction != PlotExportableView.DIRECTION_OSCILLATE || frameStep > 0)) {
                haltAnimator();
            }
        }
        showFrame(next, notify);
    }

    private WmiAttributeSet attributes() {
        try {
            return getAttributesForRead();
        } catch (WmiNoReadAccessException e) {
            return null;
        }
    }

    /**
     * Plays the animation at the plot's frame rate.
     */
    public synchronized void startAnimation() throws WmiNoReadAccessException {
        PlotTopLevelAttributeSet attributes = (PlotTopLevelAttributeSet) getAttributesForRead();
        int fps = attributes != null ? Math.max(1, attributes.getFramesPerSecond()) : 10;
        if (this instanceof Plot2DModel) {
            if (animator == null) {
                animator = new PlotAnimator((Plot2DModel) this, 1000 / fps);
            } else {
                animator.setInterval(1000 / fps);
            }
            animator.start();
        }
    }

    public void stopAnimation() throws WmiNoReadAccessException {
        haltAnimator();
    }

    private synchronized void haltAnimator() {
        if (animator != null) {
            animator.stop();
            animator = null;
        }
    }

    public synchronized boolean isAnimationPlaying() {
        return animator != null;
    }

    /**
     * True when another plot drives this plot's animation; plots here run their own.
     */
    public boolean isAnimationSlaved() {
        return false;
    }

    /**
     * Tells the plot's observers that the animation state changed, so the views redraw.
     */
    public void animationAttributeChangeNotify() {
        WmiModelObserver observer = getObserver();
        while (observer != null) {
            if (observer instanceof WmiView) {
                WmiView view = (WmiView) observer;
                view.invalidate(WmiView.LAYOUT_VALIDITY);
                if (view.getDocumentView() != null) {
                    view.getDocumentView().repaint();
                }
            }
            observer = observer.getNextObserver();
        }
    }
}
