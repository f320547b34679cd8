package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.controller.WmiClipboardManager;
import com.tallezo.mathdoc.controller.WmiInputMethodRequestHandler;
import com.tallezo.mathdoc.controller.WmiMathDocumentKeyListener;
import com.tallezo.mathdoc.controller.WmiMathDocumentMouseListener;
import com.tallezo.mathdoc.controller.WmiMathMLClipboardManager;
import com.tallezo.mathdoc.controller.WmiMathMLKeyListener;
import com.tallezo.mathdoc.controller.WmiViewFactory;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiMathMLDocumentModel;
import com.tallezo.util.RuntimePlatform;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class WmiMathMLDocumentView extends WmiMathDocumentView
{
    public WmiMathMLDocumentView()
    {
        this(new WmiMathMLDocumentModel(), null);
    }
    
    public WmiMathMLDocumentView(WmiMathDocumentModel modelDocument, WmiViewFactory styleFactory)
    {
        super(modelDocument, styleFactory);
        // Now associate various listeners with components
        createListeners();
        
        // This dispatcher goes on the application-wide focus manager, so it sees every key event,
        // not only those aimed at this view; it is registered only while the view is displayable.
        this.mathMLKeyEventDispatcher = new MathMLKeyEventDispatcher();
    }    

    private KeyEventDispatcher mathMLKeyEventDispatcher;

    public void addNotify()
    {
        super.addNotify();
        KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        kfm.addKeyEventDispatcher(this.mathMLKeyEventDispatcher);
    }

    public void removeNotify()
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this.mathMLKeyEventDispatcher);
        super.removeNotify();
    }
    
    
    protected void createListeners()
    {
        //
        // Set up Mouse and Keyboad Listeners
        //
        documentMouseListener = new WmiMathDocumentMouseListener(this);
        this.addMouseListener(this.documentMouseListener);
        this.addMouseMotionListener(this.documentMouseListener);

        // Register to listen for focus events on the document view
        this.addFocusListener(this);

        // Define a keyboard listener
        this.documentKeyListener = new WmiMathMLKeyListener(this);
        this.addKeyListener(this.documentKeyListener);

        // The handler is created only on Windows and Mac; elsewhere the field keeps its prior
        // value, and AWT ignores a null listener.
        if (RuntimePlatform.isWindows() || RuntimePlatform.isMac()) {
            this.inputHandler = new WmiInputMethodRequestHandler(this);
        }
        this.addInputMethodListener(this.inputHandler);
    }
    
    public Rectangle getVisibleRegion()
    {
        // Stays null when the view has no parent yet.
        Rectangle r = null;
        
        Component parent = this.getParent();
        if (parent instanceof JViewport) {
            r = ((JViewport)parent).getViewRect();
        } else if (parent != null) {
            r = parent.getBounds();
        }

        return r;
    }

    protected void calculatePendingBreakWidth()
    {
        Component parent = this.getParent();
        
        // An explicit width from setBreakWidth wins. Otherwise the visible viewport width minus 10
        // is used, or else the parent's width. A result of zero or less falls back to 400; for
        // example, an 8-pixel viewport gives -2, so 400 is used.
        if (this.useBreakWidth) {
            this.pendingBreakWidth = this.breakWidth;
        }
        else if (parent instanceof JViewport) {
            Rectangle r = ((JViewport)parent).getViewRect();
            this.pendingBreakWidth = r.width - 10;
        } else if (parent != null) {
            this.pendingBreakWidth = parent.getWidth();
        } else {
            this.pendingBreakWidth = 0;
        }

        if (this.pendingBreakWidth <= 0) {
            this.pendingBreakWidth = 400;
        }
    }

    public void setBreakWidth(int breakWidth)
    {
        // The flag is never reset, so once a width is set, later viewport resizes no longer change
        // the break width.
        this.useBreakWidth = true;
        this.breakWidth = breakWidth;
    }


    private boolean useBreakWidth = false;
    
    public WmiClipboardManager getClipboardManager()
    {
        if (this.clipboardManager == null) {
            this.clipboardManager = new WmiMathMLClipboardManager(this);
        }
        return this.clipboardManager;
    }
    

    /**
     * Override this method of FocusListener in order to fix the selection.
     */
    public void focusLost(FocusEvent e)
    {
        // Only a temporary focus loss clears the selection; a permanent loss keeps it.
        if ( e.isTemporary() ) {
            setSelection(null);
        }
           
        super.focusLost(e);
    }


    
    private class MathMLKeyEventDispatcher implements KeyEventDispatcher
    {
        public boolean dispatchKeyEvent(KeyEvent e)
        {
            // Tab characters aimed at this view (or a component inside it) go straight to this
            // view's key listener and are consumed by returning true, so the focus manager never
            // uses them for focus traversal. Tab in other windows and every other key return false
            // and are dispatched normally.
            if (e.getKeyChar() == '\t' && SwingUtilities.isDescendingFrom(e.getComponent(), WmiMathMLDocumentView.this)) {
                WmiMathDocumentKeyListener listener = WmiMathMLDocumentView.this.getKeyListener();
                if (e.getID() == KeyEvent.KEY_PRESSED) {
                    listener.keyPressed(e);
                } else if (e.getID() == KeyEvent.KEY_RELEASED) {
                    listener.keyReleased(e);
                } else if (e.getID() == KeyEvent.KEY_TYPED) {
                    listener.keyTyped(e);
                }
                return true;
            }
            
            return false;
        }
    }
        
}
