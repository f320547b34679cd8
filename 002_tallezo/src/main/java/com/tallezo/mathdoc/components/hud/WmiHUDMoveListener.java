/*
 * Lets the user drag a component with the mouse while keeping it inside its parent. A press
 * records the pointer position and starts tracking, each drag shifts the component by the
 * pointer's offset and clamps it to the parent, and a release stops tracking. The same instance
 * must be added as both mouse and motion listener.
 */
package com.tallezo.mathdoc.components.hud;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

/**
 * A <code>MouseListener</code> implementation that will allow a component
 * to move with the mouse.
 */
public class WmiHUDMoveListener implements MouseListener, MouseMotionListener {
    private boolean tracking = false;
    private int lastMouseX = -1;
    private int lastMouseY = -1;

    private Component component = null;


    /**
     * Instantiate a <code>MouseListener</code> to move the specified
     * component with the mouse.
     *
     * @param component The component to move with the mouse.
     */
    public WmiHUDMoveListener(Component component) {
        this.component = component;
    }

    public void mouseClicked(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
        tracking = true;
        lastMouseX = evt.getX();
        lastMouseY = evt.getY();
        evt.consume();
    }

    public void mouseReleased(MouseEvent evt) {
        tracking = false;
        evt.consume();
    }

    public void mouseEntered(MouseEvent evt) {
    }

    public void mouseExited(MouseEvent evt) {
    }

    public void mouseDragged(MouseEvent evt) {
        if (tracking) {
            // Event coordinates are relative to the moving component, so the press point stays
            // under the pointer and needs no update.
            int xDiff = evt.getX() - this.lastMouseX;
            int yDiff = evt.getY() - this.lastMouseY;

            int newX = Math.max(0, component.getX() + xDiff);
            int newY = Math.max(0, component.getY() + yDiff);

            // The component must have a parent while it is dragged.
            Container parent = component.getParent();
            int right = parent.getWidth() - component.getWidth();
            int bottom = parent.getHeight() - component.getHeight();

            // The upper bound is applied last, so it wins; e.g. parent 400 wide, component 100 at
            // x 350 dragged +20 gives min(370, 300) = 300.
            newX = Math.min(newX, right);
            newY = Math.min(newY, bottom);

            component.setLocation(newX, newY);
            component.invalidate();
            component.validate();
        }
        evt.consume();
    }

    public void mouseMoved(MouseEvent evt) {
    }
}
