/*
 * Relays mouse events whose source is a WmiContainerView to that view's own onMouse handlers, then
 * adds default document behaviour when the view's handler did not consume the event. A left-button
 * press clears the document selection and records the view as the drag origin, and a later drag
 * extends any current selection to this view. A press that places the caret sets the view's
 * position marker, and a release that is a popup trigger asks the document view for a popup.
 */
package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;

import java.awt.event.MouseEvent;

/**
 * A default MouseListener that forwards mouse events back to their
 * originating View through the various View.on<EVENT_NAME> methods.
 */
public class WmiContainerMouseListener extends WmiMouseInputAdapter
{

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof WmiContainerView) {
            ((WmiContainerView)source).onMouseClicked(e);
            // Clicks are consumed once the view has handled them, so they go no further.
            e.consume();
        }
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
     */
    public void mouseEntered(MouseEvent e)
    {
        // Entering a view needs no handling, so the event is left unconsumed.
        return;
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
     */
    public void mouseExited(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof WmiContainerView) {
            ((WmiContainerView)source).onMouseExited(e);
            e.consume();
        }
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
     */
    public void mousePressed(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof WmiContainerView) {
            WmiContainerView container = (WmiContainerView)source;
            container.onMousePressed(e);
            
            // The handler on WmiContainerView may have consumed the event.
            if (!e.isConsumed() && container instanceof WmiPositionedView && e.getButton() == MouseEvent.BUTTON1) {
                WmiMathDocumentView docView = ((WmiPositionedView)container).getDocumentView();
                WmiMathDocumentMouseListener mouseListener = docView.getMouseListener();
                mouseListener.setMouseDragView((WmiView)container);
                docView.setSelection(null);
            }
            
            /* 
             * Sets the caret position based on where the user clicks.
             */
            if (!e.isConsumed() && WmiMathDocumentMouseListener.isCaretPlacingEvent(e)){
            	// Marker offset 0 puts the caret at the start of this container; a popup-trigger
            	// press is left unconsumed so that popup handling can still see it.
            	container.setPositionMarker(0);
                
            	if (!WmiMathDocumentMouseListener.isPopupTrigger(e)) {
                    e.consume();                    
            	}
            }            

        }
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof WmiContainerView) {
            ((WmiContainerView)source).onMouseReleased(e);
        }
        // Applies to any WmiView source, not only containers, and only when the view's release
        // handler left the event unconsumed.
        if (!e.isConsumed() && isPopupTrigger(e) && source instanceof WmiView){
            ((WmiView)source).getDocumentView().notifyPopupRequest(((WmiView)source), e);
            e.consume();
        }
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
     */
    public void mouseDragged(MouseEvent e)
    {
        Object source = e.getSource();
        if (source instanceof WmiContainerView) {
            ((WmiContainerView)source).onMouseDragged(e);
            if (!e.isConsumed()) {
                WmiMathDocumentView docView = ((WmiView)source).getDocumentView();
                WmiSelection selection = docView.getSelection();
                if (selection != null) {
                    // The selection end moves to a path built for the dragged-over view itself,
                    // and then only the changed regions are repainted.
                    WmiViewPath selectionMarker = new WmiViewPath((WmiView)source);
                    selection.updateSelection(selectionMarker);
                    selection.repaintDirtyRegions();
                }
            }
            
            /*
             * Stop mouse drags from propagating any further.
             */
            
            e.consume();
        }
    }

    /* 
     * (non-Javadoc)
     * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
     */
    public void mouseMoved(MouseEvent e)
    {
        // Moves are forwarded to the view but never consumed here.
        Object source = e.getSource();
        if (source instanceof WmiContainerView) {
            ((WmiContainerView)source).onMouseMoved(e);
        }
    }

}
