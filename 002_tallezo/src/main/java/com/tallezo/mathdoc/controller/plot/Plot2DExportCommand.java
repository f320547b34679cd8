/*
 * Exports a 2-D plot to a file in one fixed format. loadCommands creates one command for each
 * entry of FORMATS. doCommand finds the plot view, asks for a target file in a save dialog, and
 * hands the plot, format and file to the PlotExportFactory.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.util.PlotExportFactory;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.JFileChooser;

/**
 * Exports the plot to a file in one format (one command per format).
 */
public class Plot2DExportCommand extends PlotCommand {

    private static final long serialVersionUID = 1L;
    private static final String[] FORMATS = {"gif", "jpeg", "eps", "pdf"};
    /**
     * Makes repeated loadCommands calls create no further commands.
     */
    private static boolean COMMANDS_INITIALIZED = false;

    private final String format;

    public static void loadCommands() {
        if (!COMMANDS_INITIALIZED) {
            for (int i = 0; i < FORMATS.length; i++) {
                new Plot2DExportCommand(FORMATS[i]);
            }
            COMMANDS_INITIALIZED = true;
        }
    }

    protected Plot2DExportCommand(String format) {
        // The command name comes from the format: "pdf" gives Plot.Export.PDF.
        super("Plot.Export." + format.toUpperCase());
        this.format = format;
    }

    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentView docView = getDocumentView(evt);
        PlotView plotView = getPlotView(evt);
        Plot2DView plot2DView = plotView != null ? plotView.findPlotView() : null;
        if (plot2DView != null) {
            JFileChooser chooser = new JFileChooser();
            // Proposes plot.<format> as the file name, such as plot.eps.
            chooser.setSelectedFile(new File("plot." + format));
            // A cancelled or closed dialog exports nothing.
            if (chooser.showSaveDialog(docView) == JFileChooser.APPROVE_OPTION) {
                try {
                    PlotExportFactory.getInstance().export(plot2DView, format, chooser.getSelectedFile());
                } catch (IOException e) {
                    // Write failures are logged and not rethrown, so the command returns normally.
                    WmiErrorLog.log(e);
                }
            }
        }
    }
}
