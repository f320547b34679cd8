/*
 * Dialog for plot axis properties that passes change checks, UI refresh from a view model, and
 * applying to a PlotAxisPropertiesDialogMainPanel, and gives its own undo key.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;

import java.awt.Frame;

import javax.swing.JPanel;

public class PlotAxisPropertiesDialog extends AbstractPlotAxisApplyRevertDialog {

    private static final String UNDO_KEY = "AxisProperties.UNDO";
    
    private PlotAxisPropertiesDialogMainPanel mainPanel;
    
    public PlotAxisPropertiesDialog(Frame parent) {
        super(parent);
        setTitle("AxisProperties.dialog-title");
    }

    /**
     * mainPanel is assigned only in createMainPanel. This method and the ones below need that call
     * to have happened, or they throw NullPointerException.
     */
    protected boolean hasUnappliedChanges() {
        return mainPanel.hasUnappliedChanges();
    }

    protected void updateUI(Plot2DViewModel vm) throws WmiNoReadAccessException {
        mainPanel.initialize(vm);
    }

    protected JPanel createMainPanel() {
        mainPanel = new PlotAxisPropertiesDialogMainPanel(this);
        return mainPanel;
    }

    protected String getUndoKey() {
        return UNDO_KEY;
    }

    protected void applyChanges() throws WmiNoWriteAccessException, WmiNoReadAccessException {
        // The panel itself sets the dialog's update-required flag, and only for an axis that had
        // changes.
        this.mainPanel.applyChanges();
    }

}
