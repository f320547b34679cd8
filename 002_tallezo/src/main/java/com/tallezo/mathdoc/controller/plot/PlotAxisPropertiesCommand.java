/*
 * Provides the "Plot.Axes.PROPERTIES" command, whose only job is to supply the axis properties
 * dialog to the apply/revert dialog command base class.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.controller.plot.axis.AbstractPlotAxisApplyRevertDialog;
import com.tallezo.mathdoc.controller.plot.axis.AbstractPlotAxisApplyRevertDialogCommand;
import com.tallezo.mathdoc.controller.plot.axis.PlotAxisPropertiesDialog;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class PlotAxisPropertiesCommand extends AbstractPlotAxisApplyRevertDialogCommand {
    
    private static final long serialVersionUID = -3306342882247218502L;

    public PlotAxisPropertiesCommand() {
        super("Plot.Axes.PROPERTIES");
        WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
    }

    /**
     * The dialog's owner is the nearest JFrame above the active document view. SwingUtilities
     * returns null when there is no such frame or no active view, and then the dialog is created
     * with a null owner.
     */
    @Override
    protected AbstractPlotAxisApplyRevertDialog createDialog() {
        WmiMathDocumentView ownerWindow = WmiMathDocumentView.getActiveDocumentView();
        JFrame owner = (JFrame) SwingUtilities.getAncestorOfClass(JFrame.class, ownerWindow);
        return new PlotAxisPropertiesDialog(owner);
    }
}
