package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.util.WmiResourcePackage;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimeLocale;
import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class WmiDefaultKeyListener implements KeyListener {

    /**
     * Static, so the setting applies to every key listener instance.
     */
    private static boolean treatTabsAsChars;

    protected static final String DELETE_COMMAND = "edit.delete";
    protected static final String BACKSPACE_COMMAND = "edit.backspace";
    private char lastDeadKey = 0;
    private boolean gotKeyTyped = false;

    /*
     * Load all the command classes from the resources on class load.
     */
    static {
        // Command classes listed in these bundles are instantiated when this class is first
        // loaded, before any key event is handled.
        loadCommandsFromBundle("com/tallezo/mathdoc/controller/navigation/resources/Navigation");
        loadCommandsFromBundle("com/tallezo/mathdoc/controller/edit/resources/Edit");
        loadCommandsFromBundle("com/tallezo/mathdoc/controller/insert/resources/Insert");
        treatTabsAsChars = false;
    }

    private static void loadCommandsFromBundle(String bundleName)
    {
        WmiResourcePackage navBundle = WmiResourcePackage.getResourcePackage(bundleName);
        navBundle.instantiateClasses();
    }

    /**
     * Loads the selection for the given view.
     * The model is not written to, so a read lock suffices.
     * 
     * @param reference - any WmiView from which the selection can be loaded
     */
    protected WmiSelection getSelection( WmiView reference )
    {
        WmiModel model = reference.getModel();
        WmiSelection result = null;
        try {
            // The unlock is in a finally block, so the read lock is released even if fetching the
            // selection throws.
            WmiModelLock.readLock(model, true);
            WmiMathDocumentView docView = reference.getDocumentView();
            result = docView.getSelection();
        } finally {
            WmiModelLock.readUnlock(model);
        }
        return result;
    }

    protected boolean processChar( KeyEvent event, WmiView eventView )
    {
        boolean consume = true;

        // While the input lock is held, nothing is done but true is still returned, so the caller
        // consumes the character.
        if (!eventView.getDocumentView().getInputLock().isLocked()) {
            char typedChar = event.getKeyChar();

            // The typed character is compared with the VK_DELETE and VK_BACK_SPACE codes, which
            // equal the DEL and backspace characters.
            if (typedChar == KeyEvent.VK_DELETE) {
                // delete the current selection
                WmiCommand.invokeCommand(DELETE_COMMAND);
            } else if (typedChar == KeyEvent.VK_BACK_SPACE) {
                // backspace over a character or selection
                WmiCommand.invokeCommand(BACKSPACE_COMMAND);
            } else {
                // Any other character is left unconsumed for other handlers.
                consume = false;
            }
        }
        return consume;
    }

    /*
     * In a Japanese locale, maps a Shift+shortcut '-' key event to a shortcut '=' key
     * event with the Shift modifier cleared.
     */
    protected KeyEvent mapFromInternationalKeyboard( KeyEvent keyEvent )
    {
        if (RuntimeLocale.isJapanese() && keyEvent.isShiftDown()) {

            // The shortcut modifier is Meta on Mac and Control elsewhere.
            boolean isShortcut = RuntimePlatform.isMac() ? keyEvent.isMetaDown() : keyEvent.isControlDown();

            if (isShortcut) {
                char unmodifiedChar = 0;
                int unmodifiedCode = 0;

                if ((keyEvent.getKeyChar() == '-') || (keyEvent.getKeyCode() == KeyEvent.VK_MINUS)) {
                    unmodifiedChar = '=';
                    unmodifiedCode = KeyEvent.VK_EQUALS;
                }

                if (unmodifiedChar != 0) {
                    // The original event is consumed and a copy without Shift is returned in its
                    // place.
                    keyEvent.consume();

                    Object source = keyEvent.getSource();
                    Component component = null;
                    if (source instanceof WmiView) {
                        component = (((WmiView)source).getDocumentView());
                    }
                    else if (source instanceof Component) {
                        component = ((Component)source);
                    }
                    else {
                        // fall back to the active document view
                        component = WmiMathDocumentView.getActiveDocumentView();
                    }

                    // KeyEvent requires a Component source. The setSource call below restores the
                    // original source, which may be a WmiView.
                    keyEvent = new KeyEvent(component, keyEvent.getID(), keyEvent.getWhen(), keyEvent.getModifiers()
                          & ~KeyEvent.SHIFT_MASK, unmodifiedCode, unmodifiedChar);
                    keyEvent.setSource(source);
                }
            }
        }

        return keyEvent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed( KeyEvent e )
    {
        // Mapping happens only for events that are not yet consumed and not blocked by the input
        // lock.
        if (!e.isConsumed() && !isInputLocked(e)) {
            e = mapFromInternationalKeyboard(e);
            WmiCommand command = WmiCommand.getCommandProxy(e);
            if (command != null) {
                command.actionPerformed(new ActionEvent(e.getSource(), e.getModifiers(), command.toString()));
                e.consume();
            }
        }
    }


    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased( KeyEvent e )
    {
        /* On Unix, when the same dead key is released twice with no key typed event
         * in between, a key typed event for the dead key character itself is sent on.
         */
        if (RuntimePlatform.isUnix()) {
            // gotKeyTyped is cleared by notifyKeyReleased at the end of every release, so it only
            // reflects key-typed events since the previous release.
            int keyCode = e.getKeyCode();
            if (isDeadKey(keyCode) && (!gotKeyTyped)) {
                char deadKey = mapKeyCode(keyCode);
                // On the second release of the same dead key with no key-typed event in between,
                // the dead character is typed itself. lastDeadKey is then reset, so a third
                // release starts the cycle again.
                if (deadKey == lastDeadKey) {
                    Component comp = null;
                    if (e.getSource() instanceof Component) {
                        comp = (Component)e.getSource();
                    } else if (e.getSource() instanceof WmiView) {
                        comp = ((WmiView)e.getSource()).getDocumentView();
                    }
                    KeyEvent ke = new KeyEvent(comp, KeyEvent.KEY_TYPED, e.getWhen(), e.getModifiers(), 0, lastDeadKey, 0);
                    ke.setSource(e.getSource());
                    this.keyTyped(ke);
                    lastDeadKey = 0;
                } else {
                    lastDeadKey = deadKey;
                }
            } else {
                // Any non-dead key release, or a typed key in between, resets the tracking.
                lastDeadKey = 0;
            }
        }
        
        // Runs on all platforms, after any synthesized key-typed event.
        notifyKeyReleased(e);
    }

    /**
     * Returns true if the key code represents a dead key and false otherwise.
     * 
     * @param keyCode the key code to check
     * @return true if the key code is a dead key
     */
    protected boolean isDeadKey( int keyCode )
    {
        // Relies on the VK_DEAD_* codes being contiguous from VK_DEAD_GRAVE to
        // VK_DEAD_SEMIVOICED_SOUND.
        return (KeyEvent.VK_DEAD_GRAVE <= keyCode) && (keyCode <= KeyEvent.VK_DEAD_SEMIVOICED_SOUND);
    }

    /**
     * Indexed by keyCode - VK_DEAD_GRAVE, in VK_DEAD_* order. The '\0' entries have no dead
     * character.
     */
    private final static char[] CODE_TO_CHAR_MAPPING = { '`', '\u00b4', '^', '~', '\u02c9', '\u02d8', '\u02d9', '\u00a8', '\u02da', '\u02dd', '\u02c7', '\u00b8', '\u02db', '\0', '\0', '\0' };

    /**
     * Returns the dead character represented by the supplied key code. This method should be
     * overridden by subclasses when the subclass overrides isDeadKey
     * 
     * @param keyCode the dead key code
     * @return the dead character, or 0 if there is none
     */
    protected char mapKeyCode( int keyCode )
    {
        // A key code outside the isDeadKey range throws ArrayIndexOutOfBoundsException.
        return CODE_TO_CHAR_MAPPING[keyCode - KeyEvent.VK_DEAD_GRAVE];
    }

    protected void notifyKeyTyped( KeyEvent e )
    {
        gotKeyTyped = true;
    }

    protected void notifyKeyReleased( KeyEvent e )
    {
        gotKeyTyped = false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped( KeyEvent e )
    {

        // Command lookup happens before the input lock is checked. Only plain character input
        // below checks the lock.
        WmiCommand command = WmiCommand.getCommandProxy(e);
        if (command != null) {
            command.actionPerformed(new ActionEvent(e.getSource(), e.getModifiers(), command.toString()));
            e.consume();
        }

        // for the rest of the event processing, we want it to continue only if the event
        // was not consumed and neither control nor meta was pressed.
        if (!e.isConsumed() && !e.isControlDown() && !e.isMetaDown() ) {
            // For Mac, we also let regular alts through. 
            if (RuntimePlatform.isMac() || !e.isAltDown()) {             
               	/* 
                 * If this form does not treat tab as character, allow for 
                 * focus traversal. 
                 */
                if ((e.getKeyChar() == '\t') && !treatTabsAsChars()) {
                    // Shift+Tab cycles focus backwards, Tab forwards.
                    String commandId = e.isShiftDown() ? "focus.cycle.reverse"
                            : "focus.cycle.forward";
                    WmiCommand.invokeCommand(commandId);
                    e.consume();
                } else {
                    /*
                     * If not, then we are safe to forward the event on for
                     * processing as-is.
                     */
                    Object obj = e.getSource();
                    WmiPositionedView view = null;
                    // For a plain component inside a document view, the character goes to the view
                    // holding the position marker. With no marker, the character is dropped.
                    if (obj instanceof WmiPositionedView) {
                        view = (WmiPositionedView) obj;
                    } else if (obj instanceof Component) {
                        Component source = (Component) obj;
                        Container parent = source.getParent();
                        if (parent instanceof WmiMathDocumentView) {
                            WmiMathDocumentView documentView = (WmiMathDocumentView) parent;
                            WmiPositionMarker marker = documentView.getPositionMarker();
                            if (marker != null) {
                                view = marker.getView();
                            }
                        }
                    }

                    /*
                     * Check the input lock state before processing the character.
                     */
                    if (view != null && view.getDocumentView() != null && !view.getDocumentView().getInputLock().isLocked()) {                        
                        if (processChar( e, view )) 
                            e.consume();
                    }
                }
            }
        }
    
        // Runs even for consumed events, so the Unix dead-key logic knows a character was typed.
        notifyKeyTyped(e);
    }
    
    /**
     * 
     * @return true - If input is locked on the given key event.
     */
    protected static boolean isInputLocked(KeyEvent e ){
        // False when the source cannot be resolved to a document view.
        boolean result = false;
        
        Object obj = e.getSource();
        WmiMathDocumentView documentView = null;
        if (obj instanceof WmiView) {
            documentView = ((WmiView)obj).getDocumentView();
        } else if (obj instanceof Component) {
            Component source = (Component) obj;
            Container parent = source.getParent();
            if (parent instanceof WmiMathDocumentView) {
                documentView = (WmiMathDocumentView) parent;
            }
        }
        
        if (documentView != null ) {
            result = documentView.getInputLock().isLocked();
        }
        
        return result;
    }

    /**
     * By default, tabs are passed off to the focus cycling commands.
     * 
     * @return
     *    true, if tabs are to be treated as regular input characters.
     */
    protected boolean treatTabsAsChars()
    {
        return treatTabsAsChars;
    }
    
    
    /**
     * Call this to have the WmiDefaultKeyListener treat tabs as 
     * normal characters. Otherwise, it will by default pass tabs
     * off to the focus cycling commands.
     * 
     * @param set - if true, the editor will treat tabs as characters.
     */    
    public static void treatTabsAsChars( boolean set ){
        // Affects all key listeners at once, including ones already created.
        treatTabsAsChars = set;
    }
}
