package com.tallezo.mathdoc.controller;

import com.tallezo.mathdoc.view.WmiPlotView;

import java.awt.event.MouseEvent;

/**
 * Requests popups for an embedded plot view.
 */
public class WmiPlotMouseListener extends WmiMouseInputAdapter {

    private WmiPlotView myView = null;


    /**
     * Creates a new plot mouse listener associated with the specified plot
     * view (Maple plot view)
     *
     *
     * @param view the parent Maple plot view (for embedded plots)
     */
    public WmiPlotMouseListener(WmiPlotView view) {
        myView = view;
    }

    /**
     * Handle mouse press events (press event handler)
     *
     * @param e the mouse event
     */
    public void mousePressed(MouseEvent e) {
        // Without a view or a document view, events are ignored.
        if (myView == null || myView.getDocumentView() == null) {
            return;
        } else {
            // Every press resets the position marker, even one that triggers a popup.
            myView.setPositionMarker(0);
            // Press is checked for the Mac rule of isPopupTrigger, and release for the rule used
            // elsewhere. The event is consumed once a popup is requested.
            if (isPopupTrigger(e)) {
                myView.getDocumentView().notifyPopupRequest(myView, e);
                e.consume();
            }
        }
    }

    /**
     * Handle mouse release events (release event handler)
     *
     * @param e the mouse event
     */
    public void mouseReleased(MouseEvent e) {
        if (myView == null || myView.getDocumentView() == null) {
            return;
        } else {
            if (isPopupTrigger(e)) {
                myView.getDocumentView().notifyPopupRequest(myView, e);
                e.consume();
            }
        }

    }


}
