package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashSet;
import java.util.Set;

/**
 * The <code>WmiMathDocumentKeyListener</code> performs two main functions. First, it retrieves
 * the appropriate <code>KeyListener</code> for the <code>WmiMathDocumentView</code> from the
 * controller of the current focus, and dispatches the event to it.
 * 
 * <p/>
 * 
 * Second, the <code>WmiMathDocumentKeyListener</code> acts as a transport for
 * key events that must bypass the InputLock. While the InputLock is locked, key
 * events are not sent to the <code>KeyListener</code>; only shortcuts registered
 * as overrides are executed, directly as their commands.
 * 
 */
public class WmiMathDocumentKeyListener implements KeyListener
{
    /**
     * Registers a shortcut that may be executed even while the InputLock is locked.
     * 
     * @param sc
     *            the shortcut combination to allow
     */
    @SuppressWarnings( "unchecked" )
    public static void addInputLockOverride(WmiCommand.WmiShortcutCombination sc)
    {
        // One static set shared by all listeners, created when the first override is registered.
        if (allowedWithInputLock == null) {
            allowedWithInputLock = new HashSet();
        }
        allowedWithInputLock.add(sc);
    }

    /**
     * Null until an override is registered; lookups then report no override.
     */
    private static Set allowedWithInputLock = null;

    private WmiMathDocumentView rootView = null;

    private WmiView focusView = null;

    /**
     * Creates a new <code>WmiMathDocumentKeyListener</code>
     * 
     * @param newRootView
     *            the <code>WmiMathDocumentView</code> that is being managed
     */
    public WmiMathDocumentKeyListener(WmiMathDocumentView newRootView)
    {
        rootView = newRootView;
    }

    /**
     * Sets the view that currently receives key input
     * 
     * @param view
     *            potential focus candidate
     */
    public void setFocus(WmiView view)
    {
        this.focusView = view;
    }

    /**
     * @return the current focus
     */
    public WmiView getFocus()
    {
        return focusView;
    }

    /**
     * Determines if a particular event can be handled despite the InputLock(ie:
     * if the event is a safeguarded action).
     * 
     * @param e
     *            a <code>KeyEvent</code> object, which should correspond to a
     *            safeguarded action
     * @return <code>true</code> if the event can be executed despite the
     *         InputLock; otherwise <code>false</code>
     */
    private boolean overridesInputLock(KeyEvent e)
    {
        if (allowedWithInputLock != null) {
            // An override matches only when key char, key code and extended modifiers all equal
            // those it was registered with.
            return allowedWithInputLock.contains(new WmiCommand.WmiShortcutCombination(e.getKeyChar(), e.getKeyCode(),
                e.getModifiersEx()));
        } else {
            return false;
        }
    }

    /**
     * Processes events and dispatches them to the current focus's
     * <code>KeyListener</code>.
     * 
     * @param e
     *            the <code>AWTEvent</code> that should be processed.
     */
    public void keyTyped(KeyEvent e)
    {
        try {
            // Only typed events can pass the lock; pressed and released events reach no listener
            // while locked, because getKeyListener returns null.
            if (rootView.getInputLock().isLocked() && overridesInputLock(e)) {
                WmiCommand cmd = WmiCommand.getCommandProxy(e);
                if (cmd != null) {
                    // The command runs directly and the event never reaches a key listener.
                    cmd.actionPerformed(new ActionEvent(cmd, 0, cmd.getName()));
                }
            } else {
                KeyListener listener = getKeyListener();
                // Consumed events are not forwarded.
                if (listener != null && !e.isConsumed()) {
                    Object source = e.getSource();
                    // The focus view is shown to the listener as the event source; the original
                    // source is put back afterwards.
                    e.setSource(focusView);
                    listener.keyTyped(e);
                    e.setSource(source);
                }
            }
        }
        // Pending events may arrive after the view has been released; the failure is only logged.
        catch (NullPointerException npe) {
            WmiErrorLog.log(npe);
        }
    }

    /**
     * Processes events and dispatches them to the current focus's
     * <code>KeyListener</code>.
     * 
     * @param e
     *            the <code>AWTEvent</code> that should be processed.
     */
    public void keyPressed(KeyEvent e)
    {
        try {
            KeyListener listener = getKeyListener();
            if (listener != null && !e.isConsumed()) {
                Object source = e.getSource();
                e.setSource(focusView);
                listener.keyPressed(e);
                e.setSource(source);
            }
        }
        // Pending events may arrive after the view has been released; the failure is only logged.
        catch (NullPointerException npe) {
            WmiErrorLog.log(npe);
        }
    }

    /**
     * Processes events and dispatches them to the current focus's
     * <code>KeyListener</code>.
     * 
     * @param e
     *            the <code>AWTEvent</code> that should be processed.
     */
    public void keyReleased(KeyEvent e)
    {
        try {
            KeyListener listener = getKeyListener();
            // Released events are forwarded even when consumed.
            if (listener != null) {
                Object source = e.getSource();
                e.setSource(focusView);
                listener.keyReleased(e);
                e.setSource(source);
            }
        }
        // Pending events may arrive after the view has been released; the failure is only logged.
        catch (NullPointerException npe) {
            WmiErrorLog.log(npe);
        }
    }

    /**
     * @return the <code>KeyListener</code> that corresponds to the current focus in the document
     */
    protected KeyListener getKeyListener()
    {
        KeyListener listener = null;

        if (focusView != null) {
            // A focus view without a model clears the focus, so later events find no listener
            // until setFocus is called again; a locked input only withholds the listener.
            if (focusView.getModel() != null && !rootView.getInputLock().isLocked()) {
                WmiController controller = rootView.getViewFactory().getController(focusView);
                listener = (controller != null) ? controller.getKeyListener() : null;
            } else if (focusView.getModel() == null) {
                focusView = null;
            }
        }
        return listener;
    }
}
