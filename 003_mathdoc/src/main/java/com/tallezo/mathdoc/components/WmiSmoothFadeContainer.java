package com.tallezo.mathdoc.components;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;

import javax.swing.Timer;

/**
 * Container which can fade its content in and out.
 */
public class WmiSmoothFadeContainer
        extends Container
        implements ActionListener {

    private static final long serialVersionUID = 0L;
    
    protected static final int UPDATE_INTERVAL = 10; // animation update interval (10 msec)
    protected static final float DEF_ALPHA_MIN = 0.0f;
    protected static final float DEF_ALPHA_MAX = 1.0f;
    protected static final float DEF_ALPHA_STEP = 0.2f;

    // Allowed alpha-value range and max-inc./max-des. step size
    protected float alphaMin = 0.0f;
    protected float alphaMax = 1.0f;
    protected float alphaStep = 0.2f;

    private float alphaCurrent = 0.0f;        // current alpha-value
    private float alphaStepCurrent = 0.2f;    // current alpha-step being applied

    private Timer fadeTimer;
    private boolean detachAfterHide = false;  // after finished fade-out, the container is detached from its host
    private WeakReference myHost = null;      // reference to the container holding us
	
	
    /**
     * Construct the component.
     *
     * @param   host    Reference to the container holding the smooth fade container
     *                  (not required, could be null).
     * @param   detachAfterHide     Specifies whether the component will remove itself
     *                  from its host after finishing a fade-out operation.
     * @param   alphaMin    Minimum alpha-value in the range [0.0..1.0].  During fade-out,
     *                  the component's alpha-value will not decrease below this threshold.
     *                  Defaults to 0.0.
     * @param   alphaMax    Maximum alpha-value in the range [0.0..1.0].  During fade-in,
     *                  the component's alpha-value will not increase above this threshold.
     *                  Defaults to 1.0.
     * @param   alphaStep   Alpha increment/decrement step, defaults to 0.2.
     */
    public WmiSmoothFadeContainer(
            Container host, boolean detachAfterHide,
            float alphaMin, float alphaMax, float alphaStep) {

        // The host gets this container as a child right away. The weak reference lets the host be
        // collected even while this container is still alive.
        if (host != null) {
            myHost = new WeakReference(host);
            host.add(this);
        }
        fadeTimer = new Timer(UPDATE_INTERVAL, this);
        fadeTimer.setRepeats(true);
        this.detachAfterHide = detachAfterHide;
        this.alphaMin = alphaMin;
        this.alphaMax = alphaMax;
        this.alphaStep = alphaStep;

        // Starts at alphaMin, fully faded, so the first setVisible(true) fades in.
        alphaCurrent = this.alphaMin;
        alphaStepCurrent = this.alphaStep;
    }

    public WmiSmoothFadeContainer(Container host, boolean detachAfterHide, float alphaMin, float alphaMax) {
        this(host, detachAfterHide, alphaMin, alphaMax, DEF_ALPHA_STEP);
    }

    public WmiSmoothFadeContainer(Container host, boolean detachAfterHide) {
        this(host, detachAfterHide, DEF_ALPHA_MIN, DEF_ALPHA_MAX, DEF_ALPHA_STEP);
    }

    public WmiSmoothFadeContainer(Container host) {
        this(host, false, DEF_ALPHA_MIN, DEF_ALPHA_MAX, DEF_ALPHA_STEP);
    }


    /**
     * Removes the control container from its host container, and sets the host
     * reference to null.
     */
    protected void detach() {

        if (myHost != null) {
            Object c = myHost.get();
            // get() returns null once the host has been collected; then there is nothing to
            // remove.
            Container host = (c instanceof Container) ? (Container)c : null;
            if (host != null)
                host.remove(this);
            myHost = null;
        }
    }
	

    /**
     * Overrides the default setVisible() method in order to initiate the
     * fade-in sequence.
     */
    public void setVisible(boolean visible) {

        // When showing, the component becomes visible at once so the fade-in can be seen. When
        // hiding, it stays visible until actionPerformed brings alpha down to alphaMin.
        if (visible) {
            alphaStepCurrent = alphaStep;
            super.setVisible(true);
        } else
            alphaStepCurrent = -alphaStep;

        // A call during a running fade only reverses the direction; the timer keeps going from the
        // current alpha.
        if (!fadeTimer.isRunning())
            fadeTimer.start();
    }


    /**
     * Sets the visibility without animation (fade-in, fade-out).  This operation
     * brings the component to the final alpha value, i.e. it sets it to the
     * minimum alpha for a visibility change 'false' and the maximum alpha for
     * a visibility change 'true'.
     */
    public void setVisibleImmediately(boolean visible) {

        fadeTimer.stop();

        // No fade runs here. The single actionPerformed call below oversteps the target and clamps
        // it. For hiding, that call also makes the container invisible and detaches it if
        // requested.
        if (visible) {
            super.setVisible(visible);
            alphaStepCurrent = alphaStep;
            alphaCurrent = alphaMax;
        } else {
            alphaStepCurrent = -alphaStep;
            alphaCurrent = alphaMin;
        }

        // Simulate a timer event in order to make the last repaint and to
        // terminate the fade operation
        actionPerformed(null);
    }


    /**
     * Each 10 ms tick moves alpha by one step. With the defaults (0 to 1 by 0.2) a fade takes
     * about five or six ticks.
     */
    public void actionPerformed(ActionEvent e) {
    	
        // Go to the next alpha-value step
        alphaCurrent += alphaStepCurrent;
        // The direction is checked too, so each limit clamps only the fade heading toward it.
        if (alphaCurrent > alphaMax && alphaStepCurrent > 0) {

            // Reached max. value when increasing alpha
            alphaCurrent = alphaMax;
            fadeTimer.stop();

        } else if (alphaCurrent < alphaMin && alphaStepCurrent < 0) {

            // Reached min. value when reducing alpha
            alphaCurrent = alphaMin;
            fadeTimer.stop();
            // Calls super so the overridden setVisible does not start a new fade.
            super.setVisible(false);
            if (detachAfterHide)
                detach();
        }

        // Schedule repaint after changing the value, but only if the container
        // is visible.  (Could be visible=false, and the container may be scheduled
        // for detach.)  The actual repaint is scheduled on the host container.
        if (isVisible()) {
            requestRepaint();
        }

    }


    protected void requestRepaint() {

        // Schedule repaint at the host container (could be only the parent of this container --
        // e.g. when there is some additional space between this container's parent and this
        // container (like a border), repaint() on the parent will not repaint this container)
        Container host = (myHost != null) ? (Container)myHost.get() : getParent();
        Rectangle r = getBounds();
        if (host != null && r != null)
            host.repaint(r.x, r.y, r.width, r.height);
    }
    

    /**
     * Paints the component using an alpha composite.
     */
    public void paint(Graphics g) {

        boolean drawPlain = true;
        Graphics2D g2 = (g instanceof Graphics2D) ? (Graphics2D)g : null;

        // Alpha blending is used only when the device colour model has an alpha channel. Otherwise
        // the content is painted at full opacity.
        if (g2 != null && g2.getDeviceConfiguration().getColorModel().hasAlpha()) {

            Composite savedComposite = g2.getComposite();
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alphaCurrent));
            super.paint(g);
            // Restores the composite so later painting through the same Graphics is not faded.
            g2.setComposite(savedComposite);

            drawPlain = false;
        }

        if (drawPlain)
            super.paint(g);
    }

}
