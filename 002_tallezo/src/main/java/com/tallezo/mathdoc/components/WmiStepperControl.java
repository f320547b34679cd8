package com.tallezo.mathdoc.components;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * The <code>WmiStepperControl</code> class provides the visual interface to the "stepper," or spinner,
 * type of user input.  It is an implementation of WmiComponent.
 * <p>
 * The WmiStepperControl class is derived from JLabel for the specific purpose of displaying
 * an icon.
 *
 *
 */
public class WmiStepperControl extends JLabel implements WmiComponent
{
    /**
     * The default size for this stepper control.
     */
    public static final int DEFAULT_STEPPER_SIZE = 2;

    // These are the paths to the resources associated with the various control bitmaps.
    private static final String RESOURCE_PATH_ROOT = "com/tallezo/mathdoc/components/resources/stepper";
    /**
     * Each icon name is appended to a base path built from the root, a platform folder and a size
     * folder.
     */
    private static final String ENABLED_ICON = "/stepper_enabled.png";
    private static final String INCREMENT_ICON = "/stepper_increment.png";
    private static final String DECREMENT_ICON = "/stepper_decrement.png";
    private static final String DISABLED_ICON = "/stepper_disabled.png";

    // These hold timer values for the scroll "repeat on mouse down" function
    private static final long SCROLL_DELAY_TIME = 100; // ms
    /**
     * The repeat delay goes 100 ms, then 100/4 = 25. After that 25/4 = 6, and since 100 - 24 > 8
     * it is scaled back to 24, where it stays.
     */
    private static final int SCROLL_SPEED_FACTOR = 4;

    // The name of the background thread responsible for dispatching update
    // notifications to any targets that may be listening.
    private static final String NOTIFY_THREAD_NAME = "Step Control Notifier";

    // A numeric identification for this control.  This value is presented to each
    // target a notication is dispatched
    private int ctrlId = WmiComponent.ANONYMOUS_CTRL_ID;

    // The size of the control
    private int ctrlSize = DEFAULT_STEPPER_SIZE;

    // The target(s) we notify when our state changes, i.e. fired up or fired down
    private Vector targets = new Vector();

    // Our mouse listener
    private WmiStepperControlMouseListener mouseListener = new WmiStepperControlMouseListener();

    // Mouse state flag- used to determine if a mouse is either currently down, or previously down when
    // a mouse release transition is detected.  Note: set this flag to false to stop the message dispatch.
    private volatile boolean mouseButtonDown = false;

    // The notification thread.  Use this to "ping" a target or group of targets until the handle
    // is stopped by a mouse loss or other event
    private volatile Thread notificationThread = null;

    // The current direction of scrolling, i.e. "up" or "down"
    private int scrollDirection = WmiStepperTarget.NO_SELECTION;

    // The images for the various states of the control
    private ImageIcon disabledImage = null;
    private ImageIcon enabledImage = null;
    private ImageIcon incrementImage = null;
    private ImageIcon decrementImage = null;

    /**
     * Parameterized constructor for the <code>WmiStepperControl</code>
     *
     * @param id - an integer which can be used to identify the control to its targets.
     * @param size - the relative size of the control, used to select the image resources
     */
    public WmiStepperControl(int id, int size)
    {
        super();

        // The id is passed to every target on each step; the default constructor uses -1.
        this.ctrlId = id;
        this.ctrlSize = size;

        // Load the various control images
        this.loadControlImages(size);

        // Show the resting (undirected) appearance
        this.setControlAppearance(WmiStepperTarget.NO_SELECTION);

        // The listener is added last, after the icons are loaded and the resting icon is set.
        this.addMouseListener(this.mouseListener);
    }

    /**
     * Alternate constructor for the <code>WmiStepperControl</code>
     *
     * @param id - an integer which can be used to identify the control to its targets.
     */
    public WmiStepperControl(int id)
    {
        this(id, DEFAULT_STEPPER_SIZE);
    }

    /**
     * Default constructor for the <code>WmiStepperControl</code>
     * <p>
     * <em>Note:</em> No identification is applied to this control.
     */
    public WmiStepperControl()
    {
        this(WmiComponent.ANONYMOUS_CTRL_ID, WmiStepperControl.DEFAULT_STEPPER_SIZE);
    }

    /**
     * Depending on the state of the stepper, change the graphical representation (the icon
     * used).
     * <p>
     * Below are the rules governing the visual image shown and state of the stepper (indicated
     * by the direction parameter).
     * <pre>
     * Enabled         Direction              Icon
     *    0                X             DISABLED_IMAGE
     *    1               -1             DECREMENT_IMAGE
     *    1                1             INCREMENT_IMAGE
     *    1              {other}         ENABLED_IMAGE
     * </pre>
     *
     * @param direction - an integer flag indicating the way the stepper is facing.
     */
    private void setControlAppearance(int direction)
    {
        ImageIcon icon = null;

        // The disabled image is shown whatever the direction.
        if (this.isEnabled()) // Are we in an enabled state?
        {
            // Yes, we're enabled so we deal with direction
            switch (direction)
            {
                case WmiStepperTarget.DECREMENT:
                    icon = this.decrementImage;
                    break;

                case WmiStepperTarget.INCREMENT:
                    icon = this.incrementImage;
                    break;

                default:
                    icon = this.enabledImage;
                    break;
            }
        }
        else
        {
            // No, we're just disabled
            icon = this.disabledImage;
        }

        // Set the icon and force a repaint
        if (icon != null)
        {
            // A null icon, for example after a failed load, leaves the previous icon in place.
            this.setIcon(icon);
            // Paints synchronously, so the pressed image appears before the notification thread
            // starts.
            this.paintImmediately(0, 0, this.getWidth(), this.getHeight());
        }
    }

    /**
     * Loads the icons for this control.  If an attempt to load the control images fails,
     * we simply ignore it and carry on with a degraded user interface.
     *
     * @param size the size of the control, used to select the resource folder.
     */
    private void loadControlImages(int size)
    {
        String basePath = WmiStepperControl.RESOURCE_PATH_ROOT +
            WmiComponentUtil.platformFolderName() + WmiComponentUtil.resourceFolderName(size);

        // Load the image for the "disabled" state
        this.disabledImage = WmiComponentUtil.getImageIcon(basePath + WmiStepperControl.DISABLED_ICON);

        // Load the image for the "enabled" state
        this.enabledImage = WmiComponentUtil.getImageIcon(basePath + WmiStepperControl.ENABLED_ICON);

        // Load the images for the up and down postions
        this.incrementImage = WmiComponentUtil.getImageIcon(basePath + WmiStepperControl.INCREMENT_ICON);
        this.decrementImage = WmiComponentUtil.getImageIcon(basePath + WmiStepperControl.DECREMENT_ICON);
    }

    /**
     * Adds a target that will be notified while the stepper is pressed.  This method will not
     * add a target that has already been added.
     *
     * @param target a <code>WmiStepperTarget</code> that will be notified in response to the stepper
     * click events.
     */
    public void addTarget(WmiStepperTarget target)
    {
        // Ensure we don't add the same target twice.  We could add it more than once, but
        // we wouldn't ever remove more than one copy with the implementation of removeTarget()
        if (!this.targets.contains(target))
        {
            // contains() compares with equals(), so a target equal to one already listed is not
            // added.
            this.targets.add(target);
        }
    }

    /**
     * Removes a target associated with this stepper control.  If the target is not in the
     * target list, this call will effectively be ignored.
     *
     * @param target a <code>WmiStepperTarget</code> that has been associated with this control
     * and which is no longer required to be notified.
     */
    public void removeTarget(WmiStepperTarget target)
    {
        // Removes one occurrence; a target that is not listed is ignored.
        this.targets.remove(target);
    }

    /**
     * Notifies each target in the list of a step in the current direction.  This method will
     * repeat the notifications until the mouse is released.
     */
    private void notifyTargets()
    {
        long lastTime = 0;
        long delayTime = WmiStepperControl.SCROLL_DELAY_TIME;
        Thread self = Thread.currentThread();

        // Continuously notify until the mouse is released
        while (this.mouseButtonDown && this.notificationThread == self)
        {
            // This loop runs on the notification thread, so stepNotify is never called on the
            // event dispatch thread. Each pass notifies every target and then busy-waits, polling
            // mouseButtonDown. A release ends the wait early, but a pass already under way still
            // finishes notifying.
            lastTime = System.currentTimeMillis();

            // Generate the target notifications
            for (Iterator i = this.targets.iterator(); i.hasNext();)
            {
                ((WmiStepperTarget)i.next()).stepNotify(this.ctrlId, this.scrollDirection);
            }

            // Wait before the next dispatch..
            while ((lastTime + delayTime) > System.currentTimeMillis())
            {
                // spin between dispatches, if we are still running..
                if (this.mouseButtonDown == false)
                {
                    // Get out immediately it we're done
                    break;
                }
            }

            // Shorten the delay for the repeats that follow..
            delayTime = delayTime/WmiStepperControl.SCROLL_SPEED_FACTOR;
            // Keeps the 25 ms step after the first 100 ms wait, and rounds later steps to a
            // multiple of the factor (6*4 = 24).
            if (WmiStepperControl.SCROLL_DELAY_TIME - (delayTime* WmiStepperControl.SCROLL_SPEED_FACTOR) > 8)
            {
                delayTime *= WmiStepperControl.SCROLL_SPEED_FACTOR;
            }
        }
    }

    /**
     * Disposes of the stepper, clearing all targets and removing the mouse listener
     * from this component.
     */
    public void dispose()
    {
        // A notification thread that is already running stops only when mouseButtonDown becomes
        // false.
        this.targets.clear();

        if (this.mouseListener != null)
        {
            this.removeMouseListener(this.mouseListener);

            // Cleared so that a second dispose skips the removal.
            this.mouseListener = null;
        }
    }

    /**
     * This inner class listens to mouse presses and releases on the stepper.
     */
    private class WmiStepperControlMouseListener extends MouseAdapter
    {
        public void mousePressed(MouseEvent e)
        {
            if (!WmiStepperControl.this.isEnabled())
            {
                return;
            }

            // Calculate which half has been pressed
            Rectangle ctrlBounds = WmiStepperControl.this.getBounds();
            // The y coordinate is relative to the control. Example: height 20 gives midpoint 10,
            // so y 0 to 9 steps up and 10 or more steps down.
            int midpoint = (int)(ctrlBounds.getHeight()/2.0);

            // Depending on the state of the stepper, change the image and state of the button
            if (e.getY() < midpoint)
            {
                // The mouse was pressed on the upper half of the control
                WmiStepperControl.this.scrollDirection = WmiStepperTarget.INCREMENT;
            }
            else
            {
                // The mouse was pressed on the lower half of the control
                WmiStepperControl.this.scrollDirection = WmiStepperTarget.DECREMENT;
            }
            WmiStepperControl.this.setControlAppearance(WmiStepperControl.this.scrollDirection);

            // Yes, we will notify our targets..
            WmiStepperControl.this.notificationThread = new Thread(WmiStepperControl.NOTIFY_THREAD_NAME)
            {
                public void run() { WmiStepperControl.this.notifyTargets(); }
            };

            // Start our background "ping" thread...
            WmiStepperControl.this.mouseButtonDown = true;
            // The flag must be set before start(), or the thread's first check could find it false
            // and end without notifying.
            WmiStepperControl.this.notificationThread.setPriority(Thread.MIN_PRIORITY);
            // Each press starts a new thread. The previous one ends once a release clears the
            // flag or a newer thread replaces it.
            WmiStepperControl.this.notificationThread.start();

            e.consume();
        }

        public void mouseReleased(MouseEvent e)
        {
            // Stop notifying and restore the resting appearance
            WmiStepperControl.this.mouseButtonDown = false;
            // Clearing the flag ends both the wait and the loop in notifyTargets, and the icon
            // returns to the resting image.
            WmiStepperControl.this.setControlAppearance(WmiStepperTarget.NO_SELECTION);

            e.consume();
        }
    }
}
