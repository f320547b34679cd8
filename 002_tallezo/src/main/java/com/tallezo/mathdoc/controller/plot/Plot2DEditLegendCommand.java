/*
 * Opens a dialog that edits the legend of the 2-D plot the action targets. It finds the plot view,
 * reads the legend model under a read lock, then shows a PlotEditAllLegendsDialog owned by the
 * enclosing frame and placed by positionDialog next to the plot view. Nothing opens when no plot
 * view or legend is found.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

/**
 * Opens the dialog that edits the legend entries of the plot.
 */
public class Plot2DEditLegendCommand extends PlotCommand {

    private static final long serialVersionUID = 1L;

    public Plot2DEditLegendCommand() {
        super("Plot.Legend.EDIT");
    }

    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(evt);
        PlotView plotView = getPlotView(evt);
        Plot2DView plot2DView = plotView != null ? plotView.findPlotView() : null;
        if (plot2DView != null) {
            Plot2DModel model = (Plot2DModel) plot2DView.getModel();
            Plot2DLegendModel legend = null;
            // Only the legend reference is read under the lock, which is released in finally
            // before the dialog opens. If the lock isn't obtained, legend stays null and no dialog
            // appears.
            if (WmiModelLock.readLock(model, true)) {
                try {
                    legend = model.getLegendModel();
                } finally {
                    WmiModelLock.readUnlock(model);
                }
            }
            if (legend != null) {
                // frame is null when docView has no Frame ancestor.
                Frame frame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, docView);
                PlotEditAllLegendsDialog dialog = new PlotEditAllLegendsDialog(frame, docView, legend);
                positionDialog(dialog, plot2DView);
                dialog.setVisible(true);
            }
        }
    }
}
