/*
 * Defines the commands that add, edit or remove the label on the X or Y axis of a 2D plot, one
 * command per kind and axis. Each command's name joins the base name, the kind and an axis suffix,
 * so the X add command is "Plot.Axes.Labels.ADDX". isEnabled resolves the active view to its 2D
 * plot view and then asks the subclass's isPlotEnabled, which checks whether the axis of the first
 * plot view already has a label. doCommand finds the 2D plot view from the event, lets the
 * subclass apply makeLabelChange, and then updates the document with the undo text.
 */
package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiTaskMonitor;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DCanvasModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.event.ActionEvent;

public abstract class PlotAxisLabelCommand extends PlotCommand
{
    /**
     * Axis this command acts on, fixed by the constructor and read by subclasses through getAxis.
     */
    private PlotCoordinate axisIndex;

    /**
     * Creates six commands: add, edit and remove for each of X and Y. No Z commands are made here,
     * although getAxisNameSuffix also handles Z.
     */
    public static void loadCommands()
    {
        new PlotAddLabelCommand(PlotCoordinate.X_COORDINATE);
        new PlotEditLabelCommand(PlotCoordinate.X_COORDINATE);
        new PlotRemoveLabelCommand(PlotCoordinate.X_COORDINATE);

        new PlotAddLabelCommand(PlotCoordinate.Y_COORDINATE);
        new PlotEditLabelCommand(PlotCoordinate.Y_COORDINATE);
        new PlotRemoveLabelCommand(PlotCoordinate.Y_COORDINATE);
    }

    /**
     * @return the given axis index as a String suffix
     */
    protected static String getAxisNameSuffix(PlotCoordinate index)
    {
        // Any coordinate other than X, Y or Z, including null, keeps the empty suffix, so the
        // command name is just the base name.
        String nameSuffix = "";
        if (index == PlotCoordinate.X_COORDINATE) {
            nameSuffix = "X";
        } else if (index == PlotCoordinate.Y_COORDINATE) {
            nameSuffix = "Y";
        } else if (index == PlotCoordinate.Z_COORDINATE) {
            nameSuffix = "Z";
        }
        return nameSuffix;
    }

    /**
     * Walks from the plot model to its canvas, then to the view at viewIndex, then to that view's
     * axis model. It returns null if the canvas or view is missing. Every caller in this class
     * passes view index 0.
     */
    protected static Plot2DAxisModel findAxisModel(Plot2DModel plot2DModel, int viewIndex, PlotCoordinate axisIndex) throws WmiNoReadAccessException
    {
        Plot2DAxisModel plotAxisModel = null;

        Plot2DCanvasModel canvasModel = plot2DModel.getCanvasModel();
        if (canvasModel != null) {
            Plot2DViewModel viewModel = canvasModel.getView(viewIndex);
            if (viewModel != null) {
                plotAxisModel = viewModel.getAxisModel(axisIndex);
            }
        }
        return plotAxisModel;
    }

    protected static String getBaseName()
    {
        return "Plot.Axes.Labels";
    }

    protected PlotCoordinate getAxis()
    {
        return this.axisIndex;
    }

    /**
     * Holds a read lock on the plot model while it looks up the label. It returns false if the
     * model is null, the lock is not granted, the axis is missing, or the read fails; a read
     * failure is logged, not thrown.
     */
    protected boolean hasLabel(Plot2DView plotView, PlotCoordinate coordinate)
    {
        boolean hasLabel = false;

        Plot2DAxisModel axisModel = null;
        Plot2DModel plotModel = (Plot2DModel)plotView.getModel();
        if (plotModel != null && WmiModelLock.readLock(plotModel, true)) {
            try {
                if (plotModel != null) {
                    axisModel = findAxisModel(plotModel, 0, coordinate);

                    if (axisModel != null) {
                        hasLabel = (axisModel.getLabel() != null);
                    }
                }
            } catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            } finally {
                // This finally sits inside the lock check, so an unlock happens only after a lock
                // was actually taken.
                WmiModelLock.readUnlock(plotModel);
            }
        }


        return hasLabel;
    }

    public PlotAxisLabelCommand(String baseName, PlotCoordinate axisIndex)
    {
        super(baseName + getAxisNameSuffix(axisIndex));
        this.axisIndex = axisIndex;
    }

    public PlotAxisLabelCommand(String baseName, PlotCoordinate axisIndex, boolean parameterRequired)
    {
        super(baseName + getAxisNameSuffix(axisIndex), parameterRequired);
        this.axisIndex = axisIndex;
    }

    protected abstract boolean isPlotEnabled(Plot2DView plotView);

    /**
     * Starts from the superclass's answer and only narrows it. If no plot view can be found, the
     * command is disabled. If a PlotView is found but findPlotView gives no 2D view, the
     * superclass's result stands. If a 2D view exists, a document view with no key listener
     * disables the command; otherwise the subclass's isPlotEnabled decides.
     */
    public boolean isEnabled(WmiView activeView)
    {
        boolean enabled = super.isEnabled(activeView);

        if (enabled) {
            Plot2DView plot2DView = null;

            if (activeView instanceof Plot2DView) {
                enabled = true;
                plot2DView = (Plot2DView)activeView;
            } else {
                PlotView plotView = getPlotView(activeView);

                if (plotView == null) {
                    enabled = false;
                } else {
                    plot2DView = plotView.findPlotView();
                }
            }

            if (plot2DView != null) {
                WmiMathDocumentView documentView = plot2DView.getDocumentView();
                if (documentView != null && documentView.getKeyListener() == null) {
                    enabled = false;
                } else {
                    enabled = isPlotEnabled(plot2DView);
                }
            }
        }

        return enabled;
    }


    /**
     * When the view's model is not tagged PLOT_2D, the nearest ancestor with that tag is used. If
     * there is none, nothing is changed. The document update runs after the label change and uses
     * the UNDO_KEY resource text. An update failure is logged and not rethrown.
     */
    public void doCommand(ActionEvent evt) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        PlotView plotView = getPlotView(evt);
        Plot2DView plot2DView = null;

        if (plotView.getModel().getTag() == PlotModelTag.PLOT_2D) {
            plot2DView = (Plot2DView)plotView;
        } else {
            plotView = (PlotView)WmiViewUtil.findAncestorOfTag(plotView, PlotModelTag.PLOT_2D);
            plot2DView = (Plot2DView)plotView;
        }

        if (plot2DView != null) {
            makeLabelChange(plot2DView);
            String undoText = getResource(UNDO_KEY);
            try {
                plot2DView.getModel().getDocument().update(undoText);
            } catch (WmiNoUpdateAccessException e) {
                WmiErrorLog.log(e);
            }
        }
    }

    /**
     * Actually sets the label
     */
    protected abstract void makeLabelChange(Plot2DView plotView) throws WmiNoReadAccessException, WmiNoWriteAccessException;

    /**
     * Enabled only while the axis has no label, so it toggles with the edit and remove commands.
     */
    public static class PlotAddLabelCommand extends PlotAxisLabelCommand
    {
        public PlotAddLabelCommand(PlotCoordinate coordinate)
        {
            super(PlotAxisLabelCommand.getBaseName() + ".ADD", coordinate);
        }

        public boolean isPlotEnabled(Plot2DView plotView)
        {
            PlotCoordinate coordinate = getAxis();
            return !hasLabel(plotView, coordinate);
        }

        protected void makeLabelChange(Plot2DView plotView) throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            Plot2DModel plotModel = (Plot2DModel)plotView.getModel();

            // Looks up the resource named after this command plus ".text", for example
            // "Plot.Axes.Labels.ADDX.text". It falls back to "Label" when that text is missing or
            // empty.
            String text = getResource(getName() + ".text");
            if (text == null || text.length() == 0) {
                text = "Label";
            }

            Plot2DAxisModel plotAxisModel = findAxisModel(plotModel, 0, getAxis());
            if (plotAxisModel != null) {
                plotAxisModel.setAxisLabel(text);
            }
        }
    }

    /**
     * Enabled only while the axis already has a label.
     */
    public static class PlotEditLabelCommand extends PlotAxisLabelCommand
    {
        public PlotEditLabelCommand(PlotCoordinate coordinate)
        {
            super(PlotAxisLabelCommand.getBaseName() + ".EDIT", coordinate);

            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }

        public boolean isPlotEnabled(Plot2DView plotView)
        {
            PlotCoordinate coordinate = getAxis();
            return hasLabel(plotView, coordinate);
        }

        /**
         * Leaves the model alone and opens in-place editing instead. It maps the axis model to its
         * view, finds the first G2DDrawingContainerView below it, opens its popup editor and puts
         * the marker at position 0. If there is no view or container, nothing happens.
         */
        protected void makeLabelChange(Plot2DView plotView) throws WmiNoReadAccessException
        {

            Plot2DModel plotModel = (Plot2DModel)plotView.getModel();
            Plot2DAxisModel plotAxisModel = findAxisModel(plotModel, 0, getAxis());

            WmiView labelView = WmiViewUtil.modelToView(plotView.getDocumentView(), plotAxisModel, 0);
            if (labelView != null) {
                G2DDrawingContainerView drawingContainer = (G2DDrawingContainerView)WmiViewUtil.findFirstDescendantOfClass(labelView,
                    G2DDrawingContainerView.class);
                if (drawingContainer != null) {
                    drawingContainer.createPopupEditor();
                    drawingContainer.setPositionMarker(0);
                }
            }
        }
    }

    /**
     * Clearing the label to null makes hasLabel false, which enables the add command and disables
     * edit and remove for that axis.
     */
    public static class PlotRemoveLabelCommand extends PlotAxisLabelCommand
    {
        public PlotRemoveLabelCommand(PlotCoordinate coordinate)
        {
            super(PlotAxisLabelCommand.getBaseName() + ".REMOVE", coordinate);

            WmiTaskMonitor.registerSafeReadOnlyCommand(getName());
        }

        public boolean isPlotEnabled(Plot2DView plotView)
        {
            PlotCoordinate coordinate = getAxis();
            return hasLabel(plotView, coordinate);
        }

        protected void makeLabelChange(Plot2DView plotView) throws WmiNoReadAccessException, WmiNoWriteAccessException
        {
            Plot2DModel plotModel = (Plot2DModel)plotView.getModel();

            Plot2DAxisModel plotAxisModel = findAxisModel(plotModel, 0, getAxis());
            if (plotAxisModel != null) {
                plotAxisModel.setAxisLabel(null);
            }
        }
    }
}
