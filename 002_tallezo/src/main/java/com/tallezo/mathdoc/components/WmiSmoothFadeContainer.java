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
 * Container capable of doing transparent fade in/out of it's "major" visual
 * attribute ("shown/hidden" appearance state).
 * Attaches itself to a host container and can optionally detach once faded out.
 */
public class WmiSmoothFadeContainer extends Container implements ActionListener
{
    // timer update rate
    protected static final int UPDATE_INTERVAL = 10;

    // fade defaults
    protected static final float DEF_ALPHA_MIN = 0.0f;
    /**
     * The fade stops only once alpha passes beyond a bound. A step that lands exactly on the bound
     * therefore runs one more tick before it is clamped.
     */
    protected static final float DEF_ALPHA_MAX = 1.0f;
    /**
     * With the 10 ms interval, a full fade from 0 to 1 at this step takes at least five ticks,
     * about 50 ms.
     */
    protected static final float DEF_ALPHA_STEP = 0.2f;

    // fade bounds/configuration
    protected float alphaMin = DEF_ALPHA_MIN;
    protected float alphaMax = DEF_ALPHA_MAX;
    protected float alphaStep = DEF_ALPHA_STEP;

    // current alpha value for blending transition
    private float alphaCurrent = DEF_ALPHA_MIN;
    private float alphaStepCurrent = DEF_ALPHA_STEP;

    // control timer for animation
    private Timer fadeTimer;

    // detach from host after fade out transition is complete?
    private boolean detachAfterHide = false;

    // weak reference to the host container we were attached to
    private WeakReference myHost = null;


    /**
     * Creates a fading container and attaches it to the given host.
     *
     * @param host Host Container to attach to, may be null
     * @param autoDetachOnFadeout YES to remove this container from the host once faded out
     * @param fadeMin alpha range low value
     * @param fadeMax alpha range high value
     * @param fadeStep alpha progression rate delta
     *
     */
    public WmiSmoothFadeContainer(
        Container host,
        boolean autoDetachOnFadeout,
        float fadeMin,
        float fadeMax,
        float fadeStep)
    {
        super();

        // Auto attach to parent...
        if (host != null)
        {
            // Only a weak reference is kept. detach() and requestRepaint() do nothing with the
            // host once the reference is cleared.
            this.myHost = new WeakReference(host);
            // The container is added to the host at construction, before any fade has run, with
            // alpha still at its minimum.
            host.add(this);
        }

        // Timer driving the fade in and fade out...
        this.fadeTimer = new Timer(UPDATE_INTERVAL, this);
        // The timer keeps repeating until actionPerformed crosses a bound and stops it.
        this.fadeTimer.setRepeats(true);

        // whether to detach from the host once the fade out completes
        detachAfterHide = autoDetachOnFadeout;

        // Set fade alpha range...
        alphaMin = fadeMin;
        alphaMax = fadeMax;
        alphaStep = fadeStep;

        // set intial alpha state...
        alphaCurrent = alphaMin;
        // A container that is never faded in paints at alphaMin.
        alphaStepCurrent = alphaStep;
    }

    /**
     * Creates a fading container with the default fade step and attaches it to the given host.
     *
     * @param host Host Container to attach to, may be null
     * @param autoDetachOnFadeout YES to remove this container from the host once faded out
     * @param fadeMin alpha range low value
     * @param fadeMax alpha range high value
     *
     */
    public WmiSmoothFadeContainer(
        Container host,
        boolean autoDetachOnFadeout,
        float fadeMin,
        float fadeMax)
    {
        this(host, autoDetachOnFadeout, fadeMin, fadeMax, DEF_ALPHA_STEP);
    }

    /**
     * Creates a fading container with the default fade range and attaches it to the given host.
     *
     * @param host Host Container to attach to, may be null
     * @param autoDetachOnFadeout YES to remove this container from the host once faded out
     *
     */
    public WmiSmoothFadeContainer(
        Container host,
        boolean autoDetachOnFadeout)
    {
        this(host, autoDetachOnFadeout, DEF_ALPHA_MIN, DEF_ALPHA_MAX, DEF_ALPHA_STEP);
    }

    /**
     * Creates a fading container with the default fade range that stays attached to the given host.
     *
     * @param host Host Container to attach to, may be null
     *
     */
    public WmiSmoothFadeContainer(
        Container host)
    {
        this(host, false, DEF_ALPHA_MIN, DEF_ALPHA_MAX, DEF_ALPHA_STEP);
    }

    /**
     * Detach from parent, can be called to get rid of ourselves forcefully.
     *
     * <p><strong>WARNING:</strong></p>: <em>Always</em> call this method if the host who
     * displays you becomes unparented or moves out of scope.
     */
    protected void detach()
    {
        // Remove ourselves from the host, if it is still around...
        if (myHost != null)
        {
            Object host = myHost.get();
            Container hostContainer = host instanceof Container ? (Container)host : null;
            if (hostContainer != null)
            {
                hostContainer.remove(this);
            }

            // The reference is cleared even if the host was already collected, so later calls do
            // nothing.
            this.myHost = null;
        }
    }

    /**
     * Starts a fade in or fade out instead of changing the visibility at once.
     *
     * @param aFlag set visible
     *
     */
    public void setVisible(boolean aFlag)
    {
        // Visible, or hiding to invisible...
        if (aFlag == true)
        {
            // Set up fade in alpha step
            this.alphaStepCurrent = this.alphaStep;

            // Show now, fading in from the current alpha
            super.setVisible(true);
        }
        else
        {
            // Set up for fade out
            this.alphaStepCurrent = -alphaStep;
        }

        // start the timer, updating the panel...
        if (!fadeTimer.isRunning())
        {
            // Reversing direction mid-fade only flips the step, and the running timer continues
            // from the current alpha. On hide the component stays visible until alpha drops below
            // alphaMin.
            fadeTimer.start();
        }
    }

    /**
     * Shows or hides this component, does so immediately, does NOT
     * fade in or out.
     *
     * @param aFlag yes to show, no to hide
     *
     * @see java.awt.Component#setVisible
     */
    public void setVisibleImmediately(boolean aFlag)
    {
        // Stops any running fade so that a pending tick cannot move alpha after the bound is set.
        this.fadeTimer.stop();

        if (aFlag == true)
        {
            super.setVisible(aFlag);

            this.alphaStepCurrent = this.alphaStep;
            this.alphaCurrent = this.alphaMax;
        }
        else
        {
            this.alphaStepCurrent = -alphaStep;
            // Alpha is put on the bound and the call below adds one more step. With a positive
            // step this crosses the bound, so the clamping branch runs. Hiding this way therefore
            // also calls super.setVisible(false) and may detach.
            this.alphaCurrent = this.alphaMin;
        }

        // set the final property
        this.actionPerformed(null);
    }

    /**
     * Timer tick: advances the alpha by one step, stopping at the fade bounds.
     */
    public void actionPerformed(ActionEvent event)
    {
        // The event is never read, so a null event is accepted.
        alphaCurrent += this.alphaStepCurrent;

        float current = this.alphaCurrent;

        if ((current > this.alphaMax) && (alphaStepCurrent > 0))
        {
            this.alphaCurrent = this.alphaMax;
            this.fadeTimer.stop();
        }
        else
        {
            if ((current < this.alphaMin) && (alphaStepCurrent < 0))
            {
                this.alphaCurrent = this.alphaMin;

                this.fadeTimer.stop();
                // Calls the superclass directly, because this class's setVisible(false) would
                // start another fade.
                super.setVisible(false);

                if (this.detachAfterHide)
                {
                    this.detach();
                }
            }
        }

        // Repaint to show the new alpha value...
        if (this.isVisible())
        {
            requestRepaint();
        }
    }

    /**
     * Repaint request for subclasses which may need to update a
     * different parent than the one we're currently added to.  NOTE: Right now,
     * the host is cached on construction.
     *
     */
    protected void requestRepaint()
    {
        // The cached host wins over the current parent. If the weak reference has been cleared, p
        // is null and no repaint is requested.
        Container p = this.myHost != null ? (Container)myHost.get() : this.getParent();
        Rectangle b = this.getBounds();
        if ((p != null) && (b != null))
        {
            // Repaint the parent area we cover, so the transparency is drawn correctly
            p.repaint(b.x, b.y, b.width, b.height);
        }
    }

    /**
     * Transparent paint override, just does alpha composite adjust before paint.
     *
     */
    public void paint(Graphics g)
    {
        boolean doNonCompositedPaint = true;
        Graphics2D g2D = g instanceof Graphics2D ? (Graphics2D)g : null;
        if (g2D != null)
        {
            // Does the device we paint to support an alpha channel?
            if (g2D.getDeviceConfiguration().getColorModel().hasAlpha() != false)
            {
                // keep the current composite for restoring afterwards
                Composite pComp = g2D.getComposite();

                // set composite mode, paint once, then restore...
                g2D.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.alphaCurrent));
                // The children are painted blended at the current alpha over what the parent has
                // already drawn.
                super.paint(g);
                // Restores the composite so that whatever the caller paints next is not blended.
                g2D.setComposite(pComp);

                doNonCompositedPaint = false;
            }
        }

        // Without an alpha channel the content paints fully opaque, so only the final hide is
        // visible.
        if (doNonCompositedPaint)
        {
            // render without alpha blending
            super.paint(g);
        }
    }
}
