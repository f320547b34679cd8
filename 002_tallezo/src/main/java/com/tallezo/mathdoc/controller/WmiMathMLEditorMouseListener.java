package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiMathMLEditorDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.util.RuntimePlatform;

import java.awt.event.MouseEvent;

/**
 * Mouse listener for the MathMLEditor. It allows the popup to appear
 * and also allows unmodified clicks to place the caret when no popup
 * is active. The popup trigger is handled on mouse press on Mac
 * platforms and on mouse release on other platforms.
 */
public class WmiMathMLEditorMouseListener extends WmiMathDocumentMouseListener
{
    /**
     * Used to track whether a popup has been triggered. It should retain
     * its value until the next mouse event
     */
    private boolean popupActive = false;
    
    
    public WmiMathMLEditorMouseListener(WmiMathDocumentView newRootView)
    {
        super(newRootView);
    }
    
    
    /**
     * Clicks never move the caret while shift is held or a popup is active. popupActive keeps its
     * value until the next press or release reaches handlePopup.
     */
    @Override
    public void mouseClicked(MouseEvent event)
    {
        // Don't move the caret for popup triggers or while a popup is active
        if (!event.isConsumed() && !isPopupTrigger(event) &&
            !event.isShiftDown() && !popupActive) {
            
            snapToNearestView(event);
        }
        
        Object o = event.getSource();
        
        // The editor view is notified of every click, including clicks that did not move the
        // caret.
        if (o instanceof WmiMathMLEditorDocumentView) {
            ((WmiMathMLEditorDocumentView)o).notifyMouseClick();
        }      
    }


    @Override
    public void mousePressed(MouseEvent event)
    {
        if (RuntimePlatform.isMac()) {
            // On Macs, we get the popup trigger on the mousePressed event
            handlePopup(event);
        }
    }

    
    @Override
    public void mouseReleased(MouseEvent event)
    {
        if (!RuntimePlatform.isMac()) {
            // On the other OS's, we get the popup trigger on the
            // mouseReleased event
            
            handlePopup(event);
        }
    }
    
    private void handlePopup(MouseEvent event)
    {
        WmiView view = (WmiView)event.getSource();
        
        if (isPopupTrigger(event)) {
            // A second trigger in a row first closes the open menu, so two menus are never shown
            // at once.
            if (popupActive) {
                // If triggered twice in a row, pop down the current
                // menu before requesting a new one
                
                if (view.getDocumentView() instanceof WmiMathMLEditorDocumentView) {
                    ((WmiMathMLEditorDocumentView)view.getDocumentView()).popdownMenu();
                }
            }
            view.getDocumentView().notifyPopupRequest(view, event);

            popupActive = true;
        }
        else {
            // Any event which does not trigger a popup will pop down
            // the menu
            if (view.getDocumentView() instanceof WmiMathMLEditorDocumentView) {
                ((WmiMathMLEditorDocumentView)view.getDocumentView()).popdownMenu();
            }
            // Any press or release that is not a popup trigger closes the menu and clears the
            // flag, letting the next click place the caret again.
            popupActive = false;
        }
    }
}
