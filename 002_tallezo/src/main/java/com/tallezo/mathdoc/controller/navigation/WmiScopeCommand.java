/*
 * Base for commands that move the position marker from the math model under it to another model
 * chosen by the subclass's getNextModel. doCommand finds the document view through the event's
 * view and reads its marker. It acts only when the marker's view holds a WmiMathModel, and
 * isEnabled checks the same chain of document view, marker, view and model type. When getNextModel
 * returns null, the marker and selection stay as they were. Otherwise the selection is cleared
 * before the marker moves to the new model.
 */
package com.tallezo.mathdoc.controller.navigation;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.math.WmiMathModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.event.ActionEvent;

public abstract class WmiScopeCommand extends WmiCommand {

    private static final String RESOURCE_LOCATION = "com.tallezo.mathdoc.controller.navigation.resources.Navigation";
    
    /**
     * Constructs an instance of this command with the given name.
     * @param name the command name
     */
    protected WmiScopeCommand(String name) {
        super(name);
    }

    /* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiCommand#doCommand(java.awt.event.ActionEvent)
	 */
	public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiView view = this.getView(e);
        
        if (view != null) {
            WmiMathDocumentView docView = view.getDocumentView();
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null) {
                // The event's view only leads to the document; the marker's view replaces it as
                // the starting point.
                view = marker.getView();
                
                if (view != null && view.getModel() instanceof WmiMathModel) {
                    WmiMathModel start = (WmiMathModel)view.getModel();
                    
                    // The cast holds only when the subclass returns a math model or null; any
                    // other model type throws a ClassCastException here.
                    WmiMathModel next = (WmiMathModel)this.getNextModel(start);
                    
                    if (next != null) {
                        docView.setSelection(null);    // make sure there is no selection
                        // Offset 0 places the marker at the start of the new model.
                        marker.updateMarkerPosition(next, 0);
                    }
                }
            }
        }
    }

    protected String getResourcePath() {
        return RESOURCE_LOCATION;
    }

    /* (non-Javadoc)
	 * @see com.tallezo.mathdoc.controller.WmiCommand#isEnabled(com.tallezo.mathdoc.view.WmiView)
	 */
	public boolean isEnabled(WmiView currentView) {
        WmiModel modelAtView;
        WmiView viewAtMarker;
        
        boolean isEnabled = false;
    
        // A null view, document view, marker or marker view each leaves the command disabled.
        WmiMathDocumentView docView = currentView != null ? currentView.getDocumentView() : null;
        if (docView != null) {
            WmiPositionMarker marker = docView.getPositionMarker();
            if (marker != null) {
                viewAtMarker = marker.getView();
                if (viewAtMarker != null) {
                    modelAtView = viewAtMarker.getModel();
                    if (modelAtView instanceof WmiMathModel) {
                        isEnabled = true;
                    }
                }
            }
        }
        
        return isEnabled;
    }
    
    /**
     * Finds the model the position marker should move to.
     * @param start the initial model
     * @return the model to move to, or null if there is none
     */
    protected abstract WmiModel getNextModel(WmiModel start) throws WmiNoReadAccessException;
    
}
