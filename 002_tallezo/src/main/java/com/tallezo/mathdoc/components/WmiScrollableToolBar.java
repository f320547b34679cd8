package com.tallezo.mathdoc.components;

import com.tallezo.mathdoc.view.WmiMathDocumentView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Tools fit from the left starting at index shift; when they overflow, a pair of arrow buttons
 * stacked at the right end scrolls them one tool at a time.
 */
public abstract class WmiScrollableToolBar extends WmiToolBar implements ComponentListener {

    // scrolling constants for timing and offset increments.
    private static final long SCROLL_DELAY_TIME = 1000;
    private static final int SCROLL_SPEED = 4;

    private static String SCROLL_RIGHT_RESOURCE = "com/tallezo/mathdoc/components/resources/scroll_right.gif";
    private static String SCROLL_LEFT_RESOURCE = "com/tallezo/mathdoc/components/resources/scroll_left.gif";
    private static String SCROLL_THREAD_NAME = "ToolBar Scroller";

    // the space around the toolbar contents
    private static Insets TOOLBAR_INSETS = new Insets(2, 4, 2, 2);

    // buttons for left and right arrow keys
    private JButton m_right = null;
    private JButton m_left = null;

    // true while a scroll button is held down
    private boolean holdScroll = false;

    // protected so that the scrolling layout class can check it.
    protected int shift = 0;

    // scrolling thread
    private ToolbarScrollerThread scrollThread = null;

    private MouseListener rightScroller = null;
    private MouseListener leftScroller = null;

    /**
     * creates a scrollable toolbar
     * @param iconSize   either WmiToolBar.LARGE_ICONS, or WmiToolBar.SMALL_ICONS
     * @param doToolReset   tells superclass to create its tools for you.
     */
    public WmiScrollableToolBar(int iconSize, boolean doToolReset, WmiMathDocumentView docView) {
        super(iconSize, docView);

        // if true this will tell the constructor to create tools on the toolbar
        if (doToolReset) {
            this.resetTools();
        }
    }


    /**
     * @see #WmiScrollableToolBar(int, boolean, WmiMathDocumentView)
     */
    public WmiScrollableToolBar(int iconSize, boolean doToolReset) {
        this(iconSize, doToolReset, WmiMathDocumentView.getActiveDocumentView());
    }


    /**
     * @see #WmiScrollableToolBar(int, boolean, WmiMathDocumentView)
     */
    public WmiScrollableToolBar(int iconSize) {
        this(iconSize, true, WmiMathDocumentView.getActiveDocumentView());
    }


    /**
     * @see #WmiScrollableToolBar(int, boolean, WmiMathDocumentView)
     */
    public WmiScrollableToolBar(boolean doToolReset) {
        this(TOOLBAR_ICONS_SMALL, doToolReset, WmiMathDocumentView.getActiveDocumentView());
    }


    /**
     * @see #WmiScrollableToolBar(int, boolean, WmiMathDocumentView)
     */
    public WmiScrollableToolBar() {
        this(TOOLBAR_ICONS_SMALL, true, WmiMathDocumentView.getActiveDocumentView());
    }


    /**
     * resets the button and z-order of the toolbar buttons.  This is called in the constructor
     * for WmiScrollableToolBar, or should be called if you, after calling the constructor
     * with a false flag as the 2nd param, want to add the buttons manually to your toolbar.
     */
    public void resetTools() {

        synchronized (this.getTreeLock()) {
            this.commandMap.clear();
            // buildTools runs with the toolbar unlocked; the panel is locked again afterwards.
            this.toolBarPnl.removeAll();
            this.setToolBarLocked(false);
            this.buildTools();
            this.setToolBarLocked(true);
            this.setFloatable(false);

            if (this.toolBarPnl != null) {
                m_right = new WmiToolBarButton(8, SCROLL_RIGHT_RESOURCE);
                m_left = new WmiToolBarButton(8, SCROLL_LEFT_RESOURCE);

                // insert the buttons at the end.
                this.toolBarPnl.add(m_right);
                this.toolBarPnl.add(m_left);

                // The right arrow scrolls forward (false) and the left arrow scrolls back (true).
                rightScroller = new Scroller(false);
                leftScroller = new Scroller(true);

                m_right.addMouseListener(rightScroller);
                m_left.addMouseListener(leftScroller);

                // now that the buttons are setup, we can set the layout. (see below)
                this.toolBarPnl.setLayout(new ScrollableToolBarLayout());

                this.add(this.toolBarPnl);
                this.validate();
            }
        }
    }

    /**
     * an extra hook for the scrolling toolbar; does nothing by default.
     */
    public void resetScrollBarTools() {

    }

    /**
     * The specific subclass behaviour needed to construct the tools.
     */
    protected abstract void buildTools();


    /**
     * A method that allows this class to scroll once with a given offset.
     *
     * @param scrollBack if true the toolbar scrolls back, else forward
     */
    protected void scrollOnce(boolean scrollBack) {
        // shift is essentially your offset
        if (scrollBack) {
            // The value may go below 0 here; the next layout clamps it.
            shift--;
        }
        else {
            shift++;
        }

        // force the toolbarPanel to relayout its components.
        this.toolBarPnl.invalidate();
        this.validate();
    }


    public void releaseResources() {

        synchronized (this.getTreeLock()) {

            // release the resources for the buttons;
            if (m_right != null) {
                m_right.removeMouseListener(rightScroller);
            }
            m_right = null;

            if (m_left != null) {
                m_left.removeMouseListener(leftScroller);
            }
            m_left = null;

            // clean up the scrolling thread.
            if (scrollThread != null && scrollThread.isAlive()) {

                scrollThread.cancel();

            }
            scrollThread = null;
            super.releaseResources();
        }

    }

    /**
     * re-validates the button states when the parent is resized.
     */
    public void componentResized(ComponentEvent e) {

        this.resizeToolBar();

    }


    public void componentHidden(ComponentEvent e) {
    }


    public void componentMoved(ComponentEvent e) {
    }


    public void componentShown(ComponentEvent e) {
    }


    protected int getButtonSpacing() {
        return 1;
    }


    /**
     * The additional padding provided to the top bar insets is added to the
     * results.
     *
     * @return the additional padding to add when determining the space required for insets.
     */
    public Insets getInsets() {

        return TOOLBAR_INSETS;

    }

    /**
     * Mouse listener for the scroll arrows.  Pressing an enabled arrow
     * starts a scrolling thread, releasing it stops the scrolling.
     */
    protected class Scroller extends MouseAdapter {

        private boolean scrollBack;

        Scroller(boolean scrollBack) {
            this.scrollBack = scrollBack;
        }


        public void mousePressed(MouseEvent me) {

            Object source = me.getSource();
            // Presses on a disabled arrow are ignored; otherwise each press starts a new scrolling
            // thread that runs until holdScroll is cleared.
            if (source instanceof JButton) {
                if (((JButton) source).isEnabled() == false) {
                    return;
                }
                else {
                    JButton sourceButton = (JButton) source;

                    WmiScrollableToolBar.this.holdScroll = true;

                    WmiScrollableToolBar.this.scrollThread = new ToolbarScrollerThread(WmiScrollableToolBar.this, sourceButton, this.scrollBack);

                    // make sure this one is not too greedy.  Its just a little scroller, as the name suggests.
                    WmiScrollableToolBar.this.scrollThread.setPriority(Thread.MIN_PRIORITY);

                    WmiScrollableToolBar.this.scrollThread.start();
                }
            }
        }


        public void mouseReleased(MouseEvent me) {
            WmiScrollableToolBar.this.holdScroll = false;
        }
    }

    /**
     * A special mutli-usage client property that allows you to set
     * toolbars to be visible or not after they have been created.
     * True means they should be visible.
     */
    protected static String VISIBLE_CLIENT_PROP = "__visible";


    /**
     * This method sets or resets the visibility of Components after they have been constructed.
     * The layout manager (this is dependent on it being this one) then checks for changes
     * in whether the buttons are supposed to be visible or not after each layout operation.
     *
     * @param c     the component to affect
     * @param visible   whether or not it should be visible or not
     */
    protected void setVisibleClientProperty(Component c, boolean visible) {

        ((JComponent) c).putClientProperty(VISIBLE_CLIENT_PROP, visible ? Boolean.TRUE : Boolean.FALSE);

    }

    /**
     * A very specialized layout manager instance whose main job is to enable
     * scrolling of the toolbar contents, if necessary.
     */
    protected class ScrollableToolBarLayout implements LayoutManager {

        private int hgap;
        private int height;



        protected ScrollableToolBarLayout() {
            this.hgap = getButtonSpacing();
            this.height = 0;
        }


        public void addLayoutComponent(String name, Component comp) {
        }


        public void removeLayoutComponent(Component comp) {
        }


        public Dimension preferredLayoutSize(Container parent) {
            this.processLayout(parent, true);
            // Preferred width follows the current parent width and minimum width is 0, so the
            // toolbar can shrink and let scrolling take over.
            return new Dimension(parent.getWidth(), getToolBarHeight());
        }


        public Dimension minimumLayoutSize(Container parent) {
            this.processLayout(parent, true);
            return new Dimension(0, getToolBarHeight());
        }


        public void layoutContainer(Container parent) {
            this.processLayout(parent, true);
        }


        /**
         * Computes the height of the toolbar depending on whether small icons
         * or large icons are being used.
         *
         * @return the pixel height of the toolbar as an int.
         */
        public int getToolBarHeight() {

            int height = 44;
            // icon size 1 means small icons
            if (getToolBarIconSize() == TOOLBAR_ICONS_SMALL) {
                height = 28;
            }
            return height;

        }


        private void processLayout(Container parent, boolean layout) {

            synchronized (parent.getTreeLock()) {

                // first check we are not out of bounds for the buttons.
                if (shift < 0) shift = 0;

                Insets insets = getInsets();
                int members = parent.getComponentCount() - 2;

                // keep track of the true total with, and the total width minus one button.
                int maxWidth = parent.getWidth() - ((insets.left + insets.right) - (2 * this.hgap));

                // need to determine whether or not to use the width minus one button
                // or just all buttons. This total width will be chosen if every button can be fit
                // INTO THIS WIDTH.
                int adjustedMaxWidth = maxWidth - parent.getComponent(members + 1).getWidth() - this.hgap;
                if (shift != 0) {
                    maxWidth = adjustedMaxWidth;
                }

                int x = insets.left + this.hgap;
                int y = 0;
                int i = 0;
                Component component = null;
                Dimension size = null;

                this.height = this.getToolBarHeight();

                // hide the buttons scrolled out at the front
                if (layout) {
                    for (i = 0; i < shift; i++) {
                        component = parent.getComponent(i);
                        component.setVisible(false);
                    }
                }

                for (i = shift; i < members; i++) {
                    component = parent.getComponent(i);

                    // Tools flagged hidden are skipped without using space and without stopping
                    // the loop.
                    Object visibleProp = ((JComponent) component).getClientProperty(VISIBLE_CLIENT_PROP);

                    if (visibleProp == Boolean.FALSE) {
                        component.setVisible(false);
                    }
                    else {

                    	size = component.getPreferredSize();

                        // if at the end, use the maxWidth, as we will know we have room for the last
                        // button even if the scrollers are being added properly.
                        int threshold = (i == members - 1 ? maxWidth : adjustedMaxWidth) - this.hgap;

                        // break if we run out of room.
                        if (x + size.width >= threshold) {
                            // After the loop, i is the index of the first tool that did not fit,
                            // or members if all fitted.
                            break;
                        }
                        if (layout) {
                            component.setVisible(true);
                            component.setSize(size.width, size.height);
                            component.setLocation(x, y + (this.height - size.height) / 2);
                        }
                        x += (size.width + this.hgap);
                    }

                }

                // Arrows are hidden only when every tool fits and nothing is scrolled off the
                // front.
                if (i >= members && shift == 0){

                    // there are no overflows, turn anything off that normally isn't.
                    parent.getComponent(members).setVisible(false);
                    parent.getComponent(members + 1).setVisible(false);

                } else {
                    component = parent.getComponent(members);
                    size = component.getPreferredSize();

                    // place the scroll buttons at the right end of the available width
                    x = (insets.left + this.hgap + adjustedMaxWidth) - size.width;

                    if (layout) {
                        component.setVisible(true);
                        // Forward is enabled only while tools remain off the end; back is enabled
                        // only while shift is non-zero. A disabled arrow also stops a running
                        // ToolbarScrollerThread.
                        component.setEnabled(i < members);
                        component.setSize(size.width, size.height);
                        // The forward arrow sits in the upper half and the back arrow in the lower
                        // half, at the same x.
                        component.setLocation(x, this.height/2 - size.height);
                        component = parent.getComponent(members + 1);
                        component.setVisible(true);
                        component.setEnabled(shift != 0);
                        size = component.getPreferredSize();
                        component.setSize(size.width, size.height);
                        component.setLocation(x, this.height/2);
                    }
                    x += size.width;
                }

                if (layout) { // hide unused buttons
                    // Tools from the first one that did not fit onward are hidden.
                    while (i < members) {
                        component = parent.getComponent(i++);
                        component.setVisible(false);
                    }
                }
            }
        }
    }

    /**
     * This thread scrolls the toolbar.
     * It is started whenever the mouse is pressed over one of the arrows,
     * and keeps scrolling, waiting between steps, until the mouse
     * is released, the button is disabled or the thread is canceled.
     */
    private static class ToolbarScrollerThread extends Thread {

        WmiScrollableToolBar myToolBar = null;
        AbstractButton scrollButton = null;
        boolean direction = false;
        boolean running = true;

        public ToolbarScrollerThread(WmiScrollableToolBar theBar, AbstractButton button, boolean dir) {
            super(SCROLL_THREAD_NAME);
            this.myToolBar = theBar;
            this.scrollButton = button;
            this.direction = dir;

        }


        public void run() {

            long lastTime = 0;
            long delayTime = SCROLL_DELAY_TIME;

            // only run while the button is held and enabled
            // and the thread has not been stopped.
            while (running == true) {
                // Leaves the loop as soon as the button is released or disabled, even before the
                // first scroll.
                if (this.myToolBar.holdScroll == false || this.scrollButton.isEnabled() == false) {
                    break;
                }
                else {
                    lastTime = System.currentTimeMillis();
                    // the step changes shift and lays the tools out again: the event thread does it
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            myToolBar.scrollOnce(direction);
                        }
                    });
                    // busy-wait until the delay has passed
                    while (this.running == true && lastTime + delayTime > System.currentTimeMillis() && this.myToolBar.holdScroll == true);
                    // The first step waits 1000 ms and the second 250 ms. After that, 250 / 4 = 62
                    // and 1000 - 248 > 8, so the wait is restored to 62 * 4 = 248 ms on every
                    // later step.
                    delayTime /= SCROLL_SPEED;
                    if (SCROLL_DELAY_TIME - (delayTime * SCROLL_SPEED) > SCROLL_SPEED * 2) {
                        delayTime *= SCROLL_SPEED;
                    }
                }
            }
        }


        public void cancel() {
            running = false;
        }
    }
}
