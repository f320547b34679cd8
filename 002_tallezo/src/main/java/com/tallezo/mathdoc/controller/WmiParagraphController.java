package com.tallezo.mathdoc.controller;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Controller of paragraph views (the view factory maps the PARAGRAPH tag to it): mouse events
 * go to a WmiParagraphMouseListener, keys to the default key listener.
 */
public class WmiParagraphController implements WmiController
{
    private WmiParagraphMouseListener mouseListener;
    private WmiDefaultKeyListener keyListener;

    public WmiParagraphController()
    {
        this.mouseListener = new WmiParagraphMouseListener();
        this.keyListener = new WmiDefaultKeyListener();
    }

    public KeyListener getKeyListener()
    {
        return this.keyListener;
    }

    public MouseListener getMouseListener()
    {
        return this.mouseListener;
    }

    public MouseMotionListener getMouseMotionListener()
    {
        // The same object as getMouseListener.
        return this.mouseListener;
    }

    public MouseWheelListener getMouseWheelListener()
    {
        return null;
    }
}
