package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTraversableView;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Rectangle;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * Holds one key listener and one mouse listener, both created once in the constructor. The mouse
 * listener also serves as the motion listener.
 */
public class WmiTextController implements WmiController {
    
    private WmiTextMouseListener mouseListener = null;
    private KeyListener keyListener = null;
    
    public WmiTextController() {
        // These factory methods are overridable and are called from the constructor. An override
        // therefore runs before the subclass's own field initializers.
        keyListener = createKeyListener();
        mouseListener = createMouseListener();
    }
    

    /**
     *  Create a KeyListener.  This is protected so that
     *  subclasses can supply their own listener.
     */
    protected KeyListener createKeyListener() {
        KeyListener wmiKeyListener = new WmiTextKeyListener();
        return wmiKeyListener;
    }
    
    /**
     *  Create a MouseListener.
     *  
     *  See above comment for reasons why this is protected.
     */
    protected WmiTextMouseListener createMouseListener() {
        WmiTextMouseListener listener = new WmiTextMouseListener();
        return listener;
    }
    
    /**
     *  Accessor to get the <code>KeyListener</code> object which
     *  will be set as the <code>KeyListener</code> associated
     *  with the <code>WmiView</code> object which owns this
     *  controller.
     * 
     * @return  This controller's <code>KeyListener</code>.
     */
    public KeyListener getKeyListener() {
        return keyListener;
    }
    
    /**
     *  Accessor to get the <code>MouseListener</code> object which
     *  will be set as the <code>MouseListener</code> associated
     *  with the <code>WmiView</code> object which owns this
     *  controller.
     * 
     * @return This controller's <code>MouseListener</code>.
     */
    public MouseListener getMouseListener() {
        return mouseListener;
    }
    
    /**
     *  Accessor to get the <code>MouseMotionListener</code> object which
     *  will be set as the <code>MouseMotionListener</code> associated
     *  with the <code>WmiView</code> object which owns this
     *  controller.  This is the same object as the mouse listener.
     * 
     * @return This controller's <code>MouseMotionListener</code>.
     */
    public MouseMotionListener getMouseMotionListener() {
        // This is the same object as getMouseListener, so both roles share state.
        return mouseListener;
    }
    
    /**
     *  Accessor to get the <code>WmiMouseWheelListener</code> object which
     *  will be set as the <code>MouseWheelListener</code> associated
     *  with the <code>WmiView</code> object which owns this
     *  controller.  This controller does not specify any 
     *  <code>MouseWheelListener</code> so <code>NULL</code> will
     *  be returned.  
     *      
     * @return null
     */
    public MouseWheelListener getMouseWheelListener() {
        // Null means views using this controller get no wheel handling from it.
        return null;
    }
    
    /**
     *  This method can be called to update the location marker on
     *  a traversable view that the user 'clicked' on.  Its assumed
     *  that you've already determined where the offset on the 
     *  editor is.
     * 
     * @param   traversable
     *      The selectable view which is trying to do something.
     * @param   offset
     *      The new offset for the location marker.
     * @throws  com.tallezo.mathdoc.exception.WmiNoReadAccessException
     */
    public static void updateSelection(WmiTraversableView traversable, int offset)
        throws WmiNoReadAccessException 
    {
        
        // The whole method does nothing when the traversable has no document view.
        WmiMathDocumentView docView = traversable.getDocumentView();
        
        if (docView != null) {
            // The factory update happens before the read lock is taken below.
            WmiViewFactory factory = docView.getViewFactory();
            if (factory != null) {
                // Update the selection (or the createmode marker, depending).
                factory.updateSelection(traversable, offset);
            }
            
            // The cast requires the document view's model to be a WmiMathDocumentModel.
            WmiMathDocumentModel docModel = (WmiMathDocumentModel)docView.getModel();
            
            try {
                // Get a lock so we can manipulate the model.
                WmiModelLock.readLock(docModel, true);
            
                WmiSelection selection = docView.getSelection();
                WmiHighlightPainter painter = (selection != null) ? selection.getSelectionHighlighter() : null;
                if (painter != null) {
                    // A highlight 0 or 1 pixel wide counts as a caret. The selection is cleared,
                    // and the position marker is placed at offset instead.
                    Rectangle bounds = painter.getBounds();
                    // Ok, if the selection's width turns out to be just a smidge wide, we can
                    // also consider this to be a location marker.
                    if (bounds.width <= 1) {
                        // The selection is too small to count.  Wipe it out and set
                        // the position marker at the offset instead.
                        docView.setSelection(null);
                        traversable.setPositionMarker(offset);
                    } 
                }
            } finally {
                // Released in finally so a failure while inspecting the selection still frees the
                // read lock.
                WmiModelLock.readUnlock(docModel);
            }
        }
    }
    
    
    /**
     *  This method should be called by a controller when it needs to reset the 
     *  highlighted <code>WmiSelection</code> object on a <code>WmiView</code> 
     *  object. 
     * 
     * @param   view
     *      The view which owns the selection.
     */
    public static void resetSelection(WmiView view) {
        // Declared outside the try so the finally block can unlock it.
        WmiModel model = null;
        
        try {
            model = view.getModel();
            WmiModelLock.readLock(model, true);
            // No null check here, so the view must belong to a document view.
            WmiMathDocumentView docView = view.getDocumentView();
            docView.setSelection(null);
            // Repainting after clearing removes the old highlight from the screen.
            docView.repaint();
        } finally {
            WmiModelLock.readUnlock(model);
        }
        
    }
}
