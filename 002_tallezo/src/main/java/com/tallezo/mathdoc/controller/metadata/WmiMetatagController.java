package com.tallezo.mathdoc.controller.metadata;

import com.tallezo.mathdoc.controller.WmiController;
import com.tallezo.mathdoc.controller.WmiDefaultKeyListener;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Controller of metatag wrapper views (the view factory maps the METATAG_WRAPPER tag to it): a
 * WmiMetatagMouseListener shows the tag's information when the mouse rests on it.
 */
public class WmiMetatagController implements WmiController
{
    private WmiMetatagMouseListener mouseListener;
    private WmiDefaultKeyListener keyListener;

    public WmiMetatagController()
    {
        this.mouseListener = new WmiMetatagMouseListener();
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
