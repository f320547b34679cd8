/*
 * Shows or hides the default gridlines of a 2D plot. It checks every gridline model under the
 * plot's first canvas view to see if its own visibility bits and the main plot's both show it. If
 * all are shown it writes 0, otherwise it writes the x and y bits; the value is set on the main
 * model and propagated. Then it runs a document update under an update lock.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelSearcher;
import com.tallezo.mathdoc.model.graphics.GfxDimension;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotViewModel;
import com.tallezo.mathdoc.view.plot.PlotMainView;

import java.awt.event.ActionEvent;
import java.util.List;

/**
 * Show/Hide default gridlines command
 */
public class PlotAxisDefaultGridlinesCommand extends PlotCommand {
    private static final long serialVersionUID = -2936269140849594222L;
    private final static InheritedAttributeKey KEY = PlotAttributeSet.GRIDLINE_VISIBILITY_KEY;

    public PlotAxisDefaultGridlinesCommand() {
        super("Plot.Axes.DEFAULT_GRIDLINES", true, false);
        WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
    }

    @Override
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException,
            WmiNoWriteAccessException {
        PlotMainView plotMainView = PlotCommand.getPlotView(e).findPlotView();
        // The model of the canvas's first view must be a Plot2DViewModel, or this cast throws.
        PlotViewModel view = (Plot2DViewModel) plotMainView.getPlotCanvas().getView(0).getModel();

        List<WmiModel> gridlines = WmiModelSearcher.collectDescendants(view,
                WmiModelSearcher.matchModelClass(Plot2DGridlineModel.class));

        PlotAttributeSet mainAttributes = (PlotAttributeSet) plotMainView.getModel().getAttributesForRead();
        // A main value of 1 counts as showing gridlines on every axis.
        int mainGridlinesOn = mainAttributes.getGridvisibility();
        // Starts true and is ANDed over the gridlines, so with none it stays true and the
        // gridlines are hidden.
        boolean updateVisibility = true;
        for (final WmiModel plotModel : gridlines) {
            Plot2DGridlineModel grid = (Plot2DGridlineModel) plotModel;

            PlotAxisAttributeSet attributes = (PlotAxisAttributeSet) grid.getAttributesForRead();
            int gridLinesOn = attributes.getGridvisibility();

            // x gridlines use bit 2, y gridlines bit 4
            int flag;
            if (grid.getAxis() == GfxDimension.X_DIMENSION) {
                flag = 2;
            } else {
                flag = 4;
            }

            // An x gridline with value 2 under main value 1 counts as shown. A y gridline with
            // value 2 under main value 4 does not, because 2 & 4 is 0.
            updateVisibility &= ((gridLinesOn & flag) != 0) 
            					&& (mainGridlinesOn == 1 || ((mainGridlinesOn & flag) != 0));
        }

        // Turn the gridlines on unless all of them are already shown
        updateVisibility = !updateVisibility;
        int value = 0;
        if (updateVisibility) {
            // 2 | 4 is 6 and clearing bit 1 leaves 6, so both axes are turned on.
            value = (2 | 4) & ~1;
        }
        Integer valueAsInteger = new Integer(value);

		((PlotMainModel) plotMainView.getModel()).addAttributeAndPropagate(KEY, valueAsInteger);


        // If the update lock is not granted, the attribute change stays but no document update
        // runs.
        if (WmiModelLock.updateLock(view, true)){
    	    try {
                    view.getDocument().update(getResource(5));
                } catch (WmiNoUpdateAccessException exc) {
                    WmiErrorLog.log(exc);
                } finally {
                    WmiModelLock.updateUnlock(view);
                }
        }
    }
}
