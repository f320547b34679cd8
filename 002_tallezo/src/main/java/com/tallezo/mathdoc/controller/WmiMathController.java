package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.util.WmiResourcePackage;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/** 
 * The <code>WmiMathController</code> is a generic controller class for managing
 * input on a particular <code>WmiMathDocumentView</code>. It performs all
 * mouse and keyboard actions.
 * 
 */
public class WmiMathController implements WmiController
{
    /**
     * One listener serves as both the mouse listener and the mouse motion listener.
     */
    private WmiMouseInputAdapter mouseListener = null;
    private KeyListener keyListener = null;

    static {
        // Runs once when the class is loaded, so the command bundles exist before any controller
        // is created.
        WmiResourcePackage commandBundle= WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.resources.MathControllerFormat");
        commandBundle.instantiateClasses();
        commandBundle= WmiResourcePackage.getResourcePackage("com.tallezo.mathdoc.controller.resources.MathControllerNav");
        commandBundle.instantiateClasses();
    }

    /**
     * Creates a new <code>WmiMathController</code>
     */
    public WmiMathController()
    {
        mouseListener = new WmiMathMouseListener();
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised.
        keyListener = createKeyListener();
    }

    /**
     * Returns the <code>KeyListener</code> to use for this view. The default is a <code>WmiMathKeyListener</code>.
     */
    protected KeyListener createKeyListener()
    {
        return new WmiMathKeyListener();
    }

    /**
     * @inheritDoc
     */
    public KeyListener getKeyListener()
    {
        return keyListener;
    }

    /**
     * @inheritDoc
     */
    public MouseListener getMouseListener()
    {
        return mouseListener;
    }

    /**
     * @inheritDoc
     */
    public MouseMotionListener getMouseMotionListener()
    {
        return mouseListener;
    }

    /**
     * @inheritDoc
     */
    public MouseWheelListener getMouseWheelListener()
    {
        // This controller supplies no wheel listener.
        return null;
    }
}
