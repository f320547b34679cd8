package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;

import java.awt.Event;
import java.awt.event.KeyEvent;
import java.util.HashMap;

import javax.swing.KeyStroke;

/**
 * Keys are either KeyStroke or WmiCharModCombo; every value is a WmiDispatchOperation.
 */
@SuppressWarnings("unchecked")
public class WmiKeyBinder extends HashMap
{

    /**
     * Stores character, control, alt, meta and shift combinations used to fire a
     * command.
     * 
     */
    private class WmiCharModCombo
    {
        /**
         * All five fields take part in equals and hashCode, so a combo used as a map key must not
         * change.
         */
        char c;
        boolean ctrlDown;
        boolean altDown;
        boolean metaDown;
        boolean shiftDown;

        /**
         * @param c
         * @param ctrl_down
         * @param alt_down
         * @param meta_down
         * @param shift_down
         */
        WmiCharModCombo(char c, boolean ctrl_down, boolean alt_down, boolean meta_down, boolean shift_down)
        {
            this.c = c;
            this.ctrlDown = ctrl_down;
            this.altDown = alt_down;
            this.metaDown = meta_down;
            this.shiftDown = shift_down;
        }

        /**
         * @param c
         * @param modifier
         */
        WmiCharModCombo(char c, int modifier)
        {
            this.c = c;
            // These are the old Event masks matching getModifiers, not the extended masks of
            // getModifiersEx.
            this.ctrlDown = (modifier & Event.CTRL_MASK) != 0;
            this.altDown = (modifier & Event.ALT_MASK) != 0;
            this.metaDown = (modifier & Event.META_MASK) != 0;
            this.shiftDown = (modifier & Event.SHIFT_MASK) != 0;
        }

        /**
         * @param event
         */
        WmiCharModCombo(KeyEvent event)
        {
            // Uses the event's key char, so key-pressed events for keys without a character carry
            // CHAR_UNDEFINED.
            this(event.getKeyChar(), event.getModifiers());
        }

        /**
         * @inheritDoc
         */
        public boolean equals(Object other)
        {
            boolean result = false;
            if (other instanceof WmiCharModCombo) {
                WmiCharModCombo o = (WmiCharModCombo)other;
                // The character and all four modifier flags must match.
                result = this.c == o.c && this.ctrlDown == o.ctrlDown && this.altDown == o.altDown &&
                    this.metaDown == o.metaDown && this.shiftDown == o.shiftDown;
            }
            return result;
        }

        /**
         * @inheritDoc
         */
        public int hashCode()
        {
            // Consistent with equals: equal combos give equal hashes, e.g. 'a' (97) with only ctrl
            // gives 17*97+11 = 1660.
            int result = 17 * c + 11 * (ctrlDown ? 1 : 0) + 29 * (altDown ? 1 : 0) + 7 * (metaDown ? 1 : 0) + 5 *
                (shiftDown ? 1 : 0);
            return result;
        }

    }

    public interface WmiDispatchOperation
    {
        /**
         * Dispatches a command, based on the given <code>KeyEvent</code> and
         * the current focus.
         * 
         * @param event
         *            a <code>KeyEvent</code> explaining that generated this command
         * @param focus
         *            the current focus
         * @return <code>true</code> if the command consumed the event; <code>false</code> otherwise
         */
        public boolean dispatch(KeyEvent event, WmiView focus);
    }

    /**
     * Adds a command to the global dispatch table. These bindings are generated
     * when the associated command is fired, no matter the current
     * <code>KeyListener</code> state.
     * 
     * @param character
     *            the character that activates the command
     * @param operation
     *            a dispatch operation
     */
    public void registerBinding(char character, WmiDispatchOperation operation)
    {
        // A char-only stroke is a key-typed stroke with no modifiers.
        KeyStroke stroke = KeyStroke.getKeyStroke(character);
        registerBinding(stroke, operation);
    }

    /**
     * Adds a command to the global dispatch table. These bindings are generated
     * when the associated command is fired, no matter the current
     * <code>KeyListener</code> state.
     * 
     * @param character
     *            the character that activates the command
     * @param modifiers
     *            any modifiers
     * @param operation
     *            a dispatch operation
     */
    public void registerBinding(char character, int modifiers, WmiDispatchOperation operation)
    {
        // Stored as a WmiCharModCombo rather than a KeyStroke; dispatch matches it against a combo
        // built from the event.
        WmiCharModCombo kcc = new WmiCharModCombo(character, modifiers);
        put(kcc, operation);
    }

    /**
     * Adds a command to the global dispatch table. These bindings are generated
     * when the associated command is fired, no matter the current
     * <code>KeyListener</code> state.
     * 
     * @param keyCode
     *            the <code>int</code> representation of the keycode that
     *            activates the command
     * @param modifiers
     *            any modifiers
     * @param operation
     *            a dispatch operation
     */
    public void registerBinding(int keyCode, int modifiers, WmiDispatchOperation operation)
    {
        // A key code with modifiers gives a key-pressed stroke.
        KeyStroke stroke = KeyStroke.getKeyStroke(keyCode, modifiers);
        registerBinding(stroke, operation);
    }

    /**
     * Adds a command to the global dispatch table. These bindings are generated
     * when the associated command is fired, no matter the current
     * <code>KeyListener</code> state.
     * 
     * @param stroke
     *            the <code>KeyStroke</code> that represents the keycode that
     *            activates the command
     * @param operation
     *            a dispatch operation
     */
    public void registerBinding(KeyStroke stroke, WmiDispatchOperation operation)
    {
        // An earlier operation for an equal stroke is replaced.
        put(stroke, operation);
    }

    /**
     * Adds a series of commands to the global dispatch table. These bindings hold
     * over an entire range of characters, from min (inclusive) to max
     * (inclusive), and are generated when the associated command is fired, no
     * matter the current <code>KeyListener</code> state.
     * 
     * @param min
     *            the character that activates the command
     * @param max
     *            the maximum value of the command range (inclusive)
     * @param operation
     *            a dispatch operation
     */
    public void registerBindingOverRange(char min, char max, WmiDispatchOperation operation)
    {
        // Both ends are inclusive; min greater than max registers nothing.
        for (char i = min; i <= max; i++) {
            this.registerBinding(i, operation);
        }
    }

    /**
     * Determines if a particular key stroke fires a global binding command
     * 
     * @param stroke
     *            the <code>KeyStroke</code> representing the key combination
     * @return <code>true</code> if the command is in the global binding table;
     *         <code>false</code> otherwise.
     */
    public boolean handlesKey(KeyStroke stroke)
    {
        // A key mapped to null counts as not handled.
        if (this.get(stroke) != null) {
            return true;
        }

        return false;
    }

    /**
     * Determines if a particular key stroke fires a global binding command
     * 
     * @param c
     *            the <code>WmiCharModCombo</code> representing the key
     *            combination
     * @return <code>true</code> if the command is in the global binding table;
     *         <code>false</code> otherwise.
     */
    public boolean handlesKey(WmiCharModCombo c)
    {
        if (this.get(c) != null) {
            return true;
        }

        return false;
    }

    /**
     * Dispatches the given key event to the operation registered for it, if any.
     * 
     * @param e
     *            the key event
     * @param focus
     *            the current focus
     * @return <code>true</code> if a registered operation handled the event
     */
    public boolean dispatch(KeyEvent e, WmiView focus)
    {
        boolean handled = false;

        KeyStroke stroke = null;
        // Tab is recognised by its character, whatever the event type.
        switch (e.getKeyChar()) {
            case KeyEvent.VK_TAB:
                // Tab keeps its modifiers, so Tab and Shift+Tab may be bound to different
                // operations.
                stroke = KeyStroke.getKeyStroke(new Character('\t'), e.getModifiers());
                break;
            default:
                // Typed events are looked up by character alone, with no modifiers.
                if (e.getID() == KeyEvent.KEY_TYPED) {
                    stroke = KeyStroke.getKeyStroke(e.getKeyChar());
                } else if (RuntimePlatform.isMac_10_2() && (e.getModifiers() & ~(KeyEvent.SHIFT_MASK)) == 0) {
                    // let's bind single characters typed even in key pressed mode...
                    stroke = KeyStroke.getKeyStroke(e.getKeyChar());
                } else {
                    // Other pressed or released events are looked up by key code and modifiers.
                    stroke = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers());
                }
                break;

        }

        // Fallback key built from character and modifiers, for bindings registered with a char and
        // modifiers.
        WmiCharModCombo cmc = new WmiCharModCombo(e);

        // A KeyStroke binding takes precedence when both forms match.
        if (handlesKey(stroke)) {
            WmiDispatchOperation dispatchOp = this.get(stroke);
            handled = dispatchOp.dispatch(e, focus);
        } else if (this.handlesKey(cmc)) {
            WmiDispatchOperation dispatchOp = this.get(cmc);
            handled = dispatchOp.dispatch(e, focus);
        }

        return handled;
    }

    /**
     * Typed overloads keep keys limited to KeyStroke or WmiCharModCombo.
     */
    public void put(KeyStroke key, WmiDispatchOperation dOp)
    {
        super.put(key, dOp);
    }

    public void put(WmiCharModCombo kcc, WmiDispatchOperation dOp)
    {
        super.put(kcc, dOp);
    }

    public WmiDispatchOperation get(WmiCharModCombo key)
    {
        return (WmiDispatchOperation)super.get(key);
    }

    public WmiDispatchOperation get(KeyStroke key)
    {
        return (WmiDispatchOperation)super.get(key);
    }

}
