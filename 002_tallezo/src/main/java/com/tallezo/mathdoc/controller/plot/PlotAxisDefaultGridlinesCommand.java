/*
 * Toggles the gridlines of a 2D plot between all shown and all hidden. It collects the gridline
 * models under the plot's view model and checks whether each one shows its own axis's gridlines
 * while the plot-level setting also allows that axis. It then writes one visibility value to the
 * plot and to every gridline. Afterwards the tickmarks are refreshed and the change is recorded as
 * an undoable document update.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelUtil;
import com.tallezo.mathdoc.model.graphics.InheritedAttributeKey;
import com.tallezo.mathdoc.model.plot.AbstractPlot2DAxisMarkerModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DGridlineModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.plot.Plot2DView;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

/**
 * This class provides a command that toggles the gridlines for a 2D plot
 * among all visible or none visible.
 */
public class PlotAxisDefaultGridlinesCommand extends PlotCommand {
	//
	// Constants
	//
	private static final long serialVersionUID = -2936269140849594222L;
	private static final InheritedAttributeKey KEY = PlotAttributeSet.GRIDLINE_VISIBILITY_KEY;

	//
	// Constructors
	//

	public PlotAxisDefaultGridlinesCommand() {
		super("Plot.Axes.DEFAULT_GRIDLINES");
		WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
	}

	//
	// Methods
	//

	public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException {
		Plot2DView plot2DView = PlotCommand.getPlotView(evt).findPlotView();
		// The first view of the plot canvas supplies the Plot2DViewModel that holds the gridline
		// models.
		Plot2DViewModel plot2DViewModel = (Plot2DViewModel)plot2DView.getPlotCanvas().getView(0).getModel();

		// Set grid visiblity
		ArrayList<Plot2DGridlineModel> gridlineModels = new ArrayList<Plot2DGridlineModel>();
		WmiModelUtil.collectModels(plot2DViewModel, PlotModelTag.PLOT_2D_GRIDLINES, gridlineModels);

		int visibility = ( (PlotAttributeSet)plot2DView.getModel().getAttributesForRead() ).getGridvisibility();
		int didInvert = 1;
		// didInvert stays 1 only if every gridline passes; a gridline passes when its own value
		// has its axis bit set and the plot value either equals 1 or has that same bit set.
		for ( AbstractPlot2DAxisMarkerModel markerModel : gridlineModels ) {
			int axisVisibility = ((PlotAxisAttributeSet)markerModel.getAttributesForRead()).getGridvisibility();
			int bit = (markerModel.getAxis() == AbstractPlotModel.PlotCoordinate.X_COORDINATE) ? PlotAttributeSet.GRIDLINE_VISIBILITY_X : PlotAttributeSet.GRIDLINE_VISIBILITY_Y ;
			didInvert &= ( ((axisVisibility & bit) != 0) && (visibility == 1 || (visibility & bit) != 0) ) ?  1 : 0;
		}
		// If every gridline passes, all are shown, so 0 is written to hide them; otherwise
		// GRIDLINE_VISIBILITY_ALL is written to show them. With no gridline models the loop leaves
		// 1, so 0 is written.
		didInvert = ( didInvert == 0 ) ? PlotAttributeSet.GRIDLINE_VISIBILITY_ALL : 0;
		Integer invert = new Integer(didInvert);
		// The same value goes to the plot model and to each gridline, so the plot-level setting
		// and each axis agree for the next toggle.
		plot2DView.getModel().addAttribute(KEY, invert);
		for ( Plot2DGridlineModel model : gridlineModels ) {
			model.addAttribute(KEY, invert);
		}

		plot2DViewModel.updateAxesTickmarks();

		// The document update is recorded only when the update lock is granted, and the lock is
		// released in finally even when the update fails.
		if ( WmiModelLock.updateLock(plot2DViewModel, true) ) {
			try {
				String id = getResource(UNDO_KEY);
				plot2DViewModel.getDocument().update(id);
			} catch (WmiNoUpdateAccessException e) {
				WmiErrorLog.log(e);
			} finally {
				WmiModelLock.updateUnlock(plot2DViewModel);
			}
		}
	}
}
