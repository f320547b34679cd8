/*
 * Command that opens the gridline properties dialog as a child of the frame that holds the active
 * document view.
 */
package com.tallezo.mathdoc.controller.plot.axis;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * <p>Command that creates the Plot Gridlines Properties dialog. 
 *
 */
public class PlotGridlinesPropertiesCommand extends AbstractPlotAxisApplyRevertDialogCommand {
    
    private static final long serialVersionUID = -3880948495683664292L;
    
    public PlotGridlinesPropertiesCommand() {
        // The command name set just above is registered with WmiTaskMonitor as a safe read-only
        // command.
        super("Plot.Axes.GRIDLINE_PROPERTIES");
        WmiTaskMonitor.registerSafeReadOnlyCommand(this.getName());
    }

    protected AbstractPlotAxisApplyRevertDialog createDialog() {
        WmiMathDocumentView mathDocView = WmiMathDocumentView.getActiveDocumentView();
        // SwingUtilities.getAncestorOfClass returns the nearest enclosing JFrame, or null when the
        // view has none.
        JFrame mdlFrame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, mathDocView);
        return new PlotGridlinesPropertiesDialog(mdlFrame);
    }
    
}
