package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiTextView;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

/**
 * Handles most of the mouse interaction with text.
 */
public class WmiTextMouseListener extends WmiMouseInputAdapter
{

    /**
     * Commands looked up for double and triple clicks.
     */
    private static final String SELECT_PARAGRAPH = "select.paragraph";
    private static final String SELECT_WORD = "select.word";

    /**
     * <p>
     * Most mouse down events get a caret position update.
     * </p>
     * <p>
     * <b>Note:</b> If the shift key is down, then the mouse event extends
     * the selection to the pressed position.
     * </p>
     */
    public void mousePressed(MouseEvent me)
    {
        Point pt = me.getPoint();
        Object source = me.getSource();
        int offset;
        
        if (source instanceof WmiTextView) {
            WmiTextView view = (WmiTextView)source;
            WmiModel model = view.getModel();
            boolean locked = false;
            try {
                // If the read lock is not obtained the press is ignored. The unlock runs only when
                // the lock was taken.
                locked = WmiModelLock.readLock(model, false);
                if (locked) {
                    offset = view.getOffset(pt);
                    boolean shiftDown = me.isShiftDown();
                    WmiMathDocumentView docView = view.getDocumentView();
                    if (shiftDown) {
                        // Set the selection end to the given offset
                        WmiTextController.updateSelection(view, offset);
                        me.consume();
                    } else {
                        WmiSelection docSelection = (docView != null ? docView.getSelection() : null);
                        // Not extending the selection. Instead, move the caret.
                        view.setPositionMarker(offset);
                        // Button 1 clears any selection. A popup trigger clears it only when
                        // pressed outside it, so a context menu can still act on the selection.
                        if (docView != null && docSelection != null) {
                            if (me.getButton() == MouseEvent.BUTTON1) {
                                // Not holding down shift, should clear the selection
                                docView.setSelection(null);
                                docView.repaint();
                            } else if (isPopupTrigger(me) && !docSelection.contains(view, offset)) {
                                // mousePressed on a popup trigger outside of an existing selection should clear it
                                docView.setSelection(null);
                                docView.repaint();
                            }
                        }
                        // Popup triggers are left unconsumed so the popup can still be shown.
                        if (!isPopupTrigger(me)) {
                            me.consume();
                        }
                    }
                    if (docView != null) {
                        docView.saveLastHorizontalPosition();
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                if (locked) {
                    WmiModelLock.readUnlock(model);
                }
            }
        }
        
    }
    
    public void mouseClicked(MouseEvent me)
    {
        if (me.getButton() == MouseEvent.BUTTON1) {
            // A double click selects a word and a triple click a paragraph. Single clicks are left
            // to mousePressed.
            int count = me.getClickCount();
            if (count == 2) {
                Object source = me.getSource();
                if (source instanceof WmiTextView) {
                    selectWord((WmiTextView)source);
                }
                me.consume();
            } else if (count == 3) {
                Object source = me.getSource();
                if (source instanceof WmiTextView) {
                    selectParagraph((WmiTextView)source);
                }
                
                me.consume();
            }
        }
    }

    /**
     * Selects text in response to the mouse dragging from one position to another.
     */
    public void mouseDragged(MouseEvent me)
    {
        // Only process drags with the left button or no reported button
        if (me.getButton() == MouseEvent.BUTTON1 || me.getButton() == MouseEvent.NOBUTTON) {
            Point pt = me.getPoint();
            Object source = me.getSource();
            int offset;
            
            if (source instanceof WmiTextView) {
                WmiTextView view = (WmiTextView)source;
                WmiModel model = view.getModel();
                boolean locked = false;
                try {
                    locked = WmiModelLock.readLock(model, false);
                    if (locked) {
                        offset = view.getOffset(pt);
                        WmiTextController.updateSelection(view, offset);
                    }
                } catch (WmiNoReadAccessException e) {
                    WmiErrorLog.log(e);
                } finally {
                    if (locked) {
                        WmiModelLock.readUnlock(model);
                    }
                }                
            }
            // Consumed even when the source is not a text view or the lock was not obtained.
            me.consume();
        }
    }

    /**
     * Selects the paragraph containing the view
     * @param view
     */
    private void selectParagraph(WmiTextView view)
    {
        WmiCommand command = WmiCommand.getCommandProxy(SELECT_PARAGRAPH);
        // The clicked view is passed as the event source.
        ActionEvent event = new ActionEvent(view, 0, null);
        // With no command registered, the click is only consumed.
        if (command != null) {
            command.actionPerformed(event);
        }
    }

    /**
     * Selects a word.
     * @param view
     */
    private void selectWord(WmiTextView view)
    {
        // Allow the select.word command to handle selection, if we have one instantiated for this view.
        WmiCommand command = WmiCommand.getCommandProxy(SELECT_WORD);
        ActionEvent event = new ActionEvent(view, 0, null);
        if (command != null) {
            command.actionPerformed(event);
        }
    }
}
