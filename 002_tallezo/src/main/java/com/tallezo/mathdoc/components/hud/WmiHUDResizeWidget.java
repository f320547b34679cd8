package com.tallezo.mathdoc.components.hud;

import com.tallezo.util.ResourceLoader;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A widget that appears in a corner of an heads-up-display panel, and
 * allows that HUD panel to be resized.
 */
public class WmiHUDResizeWidget extends JLabel {
    private static final String RESIZE_CORNER_ICON_RESOURCE =
            "com/tallezo/mathdoc/components/resources/ResizeCorner.gif";

    private Component component = null;
    private boolean allowsHorizontalResize = true;
    private boolean allowsVerticalResize = true;


    /**
     * Construct the resize-widget for the heads-up-display panel.
     */
    public WmiHUDResizeWidget(Component component) {
        this.component = component;
        // The widget takes the icon's size, because the HUD layout only positions it.
        ImageIcon resizeIcon = new ImageIcon(ResourceLoader.getResourceAsImage(RESIZE_CORNER_ICON_RESOURCE));
        this.setIcon(resizeIcon);
        this.setSize(resizeIcon.getIconWidth(), resizeIcon.getIconHeight());

        ResizeListener listener = new ResizeListener();
        this.addMouseListener(listener);
        this.addMouseMotionListener(listener);
    }


    /**
     * @return <code>true</code> if the HUD panel can be resized horizontally;
     *         <code>false</code> otherwise.
     */
    public boolean allowsHorizontalResize() {
        return allowsHorizontalResize;
    }

    /**
     * Sets whether of not the HUD panel can be resized horizontally
     * using this widget.
     *
     * @param allow If <code>true</code>, the HUD panel can be resized horizontally;
     *              if <code>false</code> the HUD panel cannot be resized horizontally.
     */
    public void setAllowsHorizontalResize(boolean allow) {
        this.allowsHorizontalResize = allow;
    }

    /**
     * @return <code>true</code> if the HUD panel can be resized vertically;
     *         <code>false</code> otherwise.
     */
    public boolean allowsVerticalResize() {
        return allowsVerticalResize;
    }

    /**
     * Sets whether of not the HUD panel can be resized vertically using
     * this widget.
     *
     * @param allow If <code>true</code>, the HUD panel can be resized vertically;
     *              if <code>false</code> the HUD panel cannot be resized vertically.
     */
    public void setAllowsVerticalResize(boolean allow) {
        this.allowsVerticalResize = allow;
    }


    /**
     * Listener responsible for detecting size change requests, and
     * resizing the HUD panel appropriately.
     */
    private class ResizeListener implements MouseListener, MouseMotionListener {
        private boolean tracking = false;
        private int lastMouseX = -1;
        private int lastMouseY = -1;


        public void mouseClicked(MouseEvent evt) {
        }

        /**
         * The press offset is relative to this widget. The HUD layout moves the widget to the
         * panel's corner after each resize, so later drag coordinates remain comparable to it.
         */
        public void mousePressed(MouseEvent evt) {
            this.tracking = true;
            this.lastMouseX = evt.getX();
            this.lastMouseY = evt.getY();
        }

        public void mouseReleased(MouseEvent evt) {
            this.tracking = false;
        }

        public void mouseEntered(MouseEvent evt) {
        }

        public void mouseExited(MouseEvent evt) {
        }

        public void mouseDragged(MouseEvent evt) {
            if (this.tracking) {
                // A disabled axis contributes no change.
                int xDiff = (WmiHUDResizeWidget.this.allowsHorizontalResize() ? evt.getX() - this.lastMouseX : 0);
                int yDiff = (WmiHUDResizeWidget.this.allowsVerticalResize() ? evt.getY() - this.lastMouseY : 0);

                // The clamps apply in order: a 30-pixel floor, then the minimum size, then the
                // maximum size, so the maximum wins if it is below the minimum. For example, a
                // width of 250 dragged by -80 gives 170, which is raised to 200 by a 200-wide
                // minimum.
                int newWidth = Math.max(30, WmiHUDResizeWidget.this.component.getWidth() + xDiff);
                int newHeight = Math.max(30, WmiHUDResizeWidget.this.component.getHeight() + yDiff);

                Dimension minSize = WmiHUDResizeWidget.this.component.getMinimumSize();
                if (minSize != null) {
                    newWidth = Math.max(minSize.width, newWidth);
                    newHeight = Math.max(minSize.height, newHeight);
                }

                Dimension maxSize = WmiHUDResizeWidget.this.component.getMaximumSize();
                if (maxSize != null) {
                    newWidth = Math.min(maxSize.width, newWidth);
                    newHeight = Math.min(maxSize.height, newHeight);
                }

                WmiHUDResizeWidget.this.component.setSize(newWidth, newHeight);

                // For non-Frame components, validate lays out the children again, which also moves
                // this widget to the new corner.
                if (!(WmiHUDResizeWidget.this.component instanceof Frame)) {
                    WmiHUDResizeWidget.this.component.invalidate();
                    WmiHUDResizeWidget.this.component.validate();
                }
            }
        }

        public void mouseMoved(MouseEvent evt) {
        }
    }
}
