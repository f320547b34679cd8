package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiParagraphView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

/**
 * Selects the content of the WmiParagraphView which
 * surrounds the current caret
 */
public class WmiSelectParagraph extends WmiNavigationCommand {

    public WmiSelectParagraph() {
        super("select.paragraph");
    }

	/**
	 * Finds the paragraph view that currently contains the caret, and
	 * attempts to select the contents of that paragraph
	 * 
	 * @param e the event generated from the user pressing the select
	 * paragraph command or assigned key
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException {
        // This overrides the base flow, so it never beeps, repeats or saves the horizontal
        // position.
        WmiView view = this.getView(e);
		if (view == null) {
			return;
		}
		
		WmiMathDocumentView docView = view.getDocumentView();
		WmiPositionMarker marker = docView.getPositionMarker();
		if (marker == null) {
			return;
		}
		
        view = marker.getView();
        WmiView paragraph = null;
        // Walks up the parent chain to the nearest enclosing paragraph view. If there is none,
        // nothing is selected.
        while (view != null) {
            if (view instanceof WmiParagraphView) {
                paragraph = view;
                break;
            }
            view = view.getParentView();
        }
        
        if (paragraph != null) {
			// The navigator starts at offset 0 of the paragraph in selection mode.
			WmiViewNavigator navigator = new WmiViewNavigator(paragraph, 0, true);
			navigator.select(paragraph);
        }
	}

	
	/**
	 * All the work happens in doCommand, so this always reports no move.
	 */
	public boolean updatePosition(WmiViewNavigator navigator) throws WmiNoReadAccessException {
		return false;
	}
    
}
