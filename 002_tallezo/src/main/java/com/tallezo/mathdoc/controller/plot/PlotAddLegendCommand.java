/*
 * Adds a legend to the plot under the active view. isEnabled allows this only when the document
 * view has a key listener and the model can have a legend and either has a default legend or has
 * no legend yet. doCommand builds the legend from localized or fallback text, turns legend
 * visibility on for the enclosing 2D plot, rebuilds the entries of its first legend, then calls
 * document update so the change is recorded under the undo label.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.plot.AbstractPlot2DComponentModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.builders.PlotLegendOptionParser;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

public class PlotAddLegendCommand extends PlotLegendCommand {
    private static String commandName = "Plot.Legend.ADD";

    public PlotAddLegendCommand() {
        super(commandName);
    }

    public boolean isEnabled(WmiView view) {
        boolean isEnabled = super.isEnabled(view);
        if (isEnabled && view != null) {
            PlotView plotView = this.getViewForCommand(view);
            if (plotView != null) {
                WmiMathDocumentView mathDocumentView = plotView.getDocumentView();
                // A document view with no key listener disables the command, even if the
                // superclass enabled it.
                if (mathDocumentView != null && mathDocumentView.getKeyListener() == null) {
                    isEnabled = false;
                }

                if (isEnabled) {
                    PlotModel viewModel = (PlotModel)plotView.getModel(); 
                    // The legend checks run under a read lock, released in the finally block; if
                    // the lock is not obtained, the value computed so far is returned unchanged.
                    if (WmiModelLock.readLock(viewModel, true)) {
                        try {
                            isEnabled = (viewModel != null && canHaveLegend(viewModel));
                            if (isEnabled) {
                                // A plot that has a default legend is always enabled; otherwise it
                                // is enabled only when getLegend returns null. For example, no
                                // default legend and an existing legend gives false.
                                isEnabled = ((AbstractPlot2DComponentModel)viewModel).getHasDefaultLegend();
                                if (!isEnabled) {
                                    isEnabled = (((AbstractPlot2DComponentModel)viewModel).getLegend() == null);
                                }
                            }
                        } catch (WmiNoReadAccessException e) {
                              WmiErrorLog.log(e);
                        } finally {
                            WmiModelLock.readUnlock(viewModel);
                        }
                    }
                }
            }
        }

        return isEnabled;
    }

    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiView view = getDocumentView(evt);
        PlotView plotView = getViewForCommand(view);
        if (plotView != null) {
            PlotModel model = (PlotModel)plotView.getModel();
            if (model != null && canHaveLegend(model)) {
                String viewText = getResource(commandName + ".text");
                // A missing or empty resource string falls back to the literal label.
                if (viewText == null || viewText.length() == 0) {
                    viewText = "New legend";
                }
                PlotLegendOptionParser.addLegendToModel((AbstractPlot2DComponentModel)model, new WmiTextModel(model.getDocument(), viewText));
            }

            // These steps run whenever plotView is non-null, whether or not a legend was added
            // above.
            Plot2DModel parentModel = model.findPlotModel();
            Plot2DLegendModel legendModel = (Plot2DLegendModel)WmiModelUtil.findFirstDescendantOfTag(parentModel, PlotModelTag.PLOT_2D_LEGEND);
            // Visibility is set on the enclosing 2D plot model and propagated from there; only the
            // first legend descendant found has its entries rebuilt.
            parentModel.addAttributeAndPropagate(PlotAttributeSet.LEGEND_VISIBILITY_KEY, Boolean.TRUE);
            if (legendModel != null) {
                legendModel.createLegendEntries();
            }
            
            // The undo resource text names the edit passed to document update; an update-access
            // failure is logged and not rethrown, so doCommand still returns normally.
            String actionText = getResource(UNDO_KEY);
            try {
                
                WmiMathDocumentModel document = model.getDocument();
                if ( document != null ) {
                    document.update(actionText);
                }
            }
            catch (WmiNoUpdateAccessException ex){
                WmiErrorLog.log(ex);
            }            
        }

    }

}
