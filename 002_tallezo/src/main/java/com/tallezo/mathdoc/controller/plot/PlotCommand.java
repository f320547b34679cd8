package com.tallezo.mathdoc.controller.plot;

import com.tallezo.mathdoc.controller.WmiCommand;
import com.tallezo.mathdoc.controller.plot.axis.PlotGridlinesPropertiesCommand;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DCanvasModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionMarker;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.plot.Plot2DAxisView;
import com.tallezo.mathdoc.view.plot.Plot2DCanvasView;
import com.tallezo.mathdoc.view.plot.Plot2DView;
import com.tallezo.mathdoc.view.plot.Plot2DViewView;
import com.tallezo.mathdoc.view.plot.PlotSelection;
import com.tallezo.mathdoc.view.plot.PlotView;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;

import javax.swing.JDialog;
import javax.swing.JScrollPane;

/**
 * Base class for common plot menu item commands.
 */
public class PlotCommand extends WmiCommand
{
    /**
     * Shared by every plot in the process; the getter and setter below are its only access.
     */
    private static boolean drawingContextEnabled = true;
    /**
     * Guards loadCommands so the command set is built once. It is set to true only after every
     * load and construction below has run.
     */
    private static boolean COMMANDS_INITIALIZED = false;

    public static final String RESOURCES = "com.tallezo.mathdoc.controller.plot.resources.Plot";
    protected final static String PLOT_PREFIX = "Plot."; 

    static Class plotViewClass;

    /**
     * Get the "drawing context enabled" state for plots. When this value is true, you can get into a
     * drawing context within a plot component by double clicking on the component
     * 
     * @return the "drawing context enabled" state
     */
    public static boolean isDrawingContextEnabled()
    {
        return drawingContextEnabled;
    }


    /**
     * Set the "drawing context enabled" state for plots. When this value is true, you can get into a
     * drawing context within a plot component by double clicking on the component
     * 
     * @param contextEnabled
     *            the "drawing context enabled" state
     */
    public static void setDrawingContextEnabled(boolean contextEnabled)
    {
        drawingContextEnabled = contextEnabled;
    }


    /**
     * Ensure that all of the available commands have been instantiated
     */
    public static void loadCommands()
    {
        // need to make sure that each of the foo.loadCommands() methods
        // are called. The loadCommands methods are not limited to classes
        // that inherit from PlotCommand.
        if (!COMMANDS_INITIALIZED)
        {
            // These loaders come from several classes, not just subclasses of PlotCommand, so each
            // one has to be listed here explicitly.
            PlotSingleAttributeCommand.loadCommands();
            PlotAnimationCommand.loadCommands();
            Plot2DTransformCommand.loadCommands();
            Plot2DExportCommand.loadCommands();
            PlotTitleCommand.loadCommands();
            PlotAxisLabelCommand.loadCommands();

            // The new instances are not stored. Only the side effects of constructing them matter
            // here.
            new PlotAxisPropertiesCommand();
            new PlotAxisDefaultGridlinesCommand();
            new PlotGridlinesPropertiesCommand();

            new Plot2DEditLegendCommand();
            new PlotAddLegendCommand();
            new PlotRemoveLegendCommand();
            COMMANDS_INITIALIZED = true;
        }
    }

    /**
     * Constructing through this constructor is enough to make the whole plot command set
     * available.
     */
    public PlotCommand()
    {
        super(""); //$NON-NLS-1$
        if (!COMMANDS_INITIALIZED)
        {
            loadCommands();
            COMMANDS_INITIALIZED = true;
        }
    }

    public PlotCommand(String commandKey, boolean isInfoAvail)
    {
        super(commandKey, isInfoAvail);
    }


    public PlotCommand(String resourceString)
    {
        super(resourceString);
    }


    /**
     * Determines whether the option represented by this command is currently selected for the
     * plot in the active document.
     * 
     * @return whether the option represented by this command is currently selected
     */
    public boolean isSelected()
    {
        return isSelected(WmiMathDocumentView.getActiveDocumentView());
    }


    /**
     * Returns false when no plot view is found, when the read lock is not obtained, or when
     * reading the attributes fails. The lock is always released in the finally block.
     */
    public boolean isSelected(WmiMathDocumentView docView)
    {
        boolean isSelected = false;
        PlotView pView = this.getViewForCommand(docView);

        if (pView != null)
        {
            WmiModel model = pView.getModel();
            if (WmiModelLock.readLock(model, false))
            {
                try
                {
                    isSelected = isSelected(((PlotAttributeSet)model.getAttributesForRead()));
                }
                catch (WmiNoReadAccessException e)
                {
                    WmiErrorLog.log(e);
                }
                finally
                {
                    WmiModelLock.readUnlock(model);
                }
            }
        }

        return isSelected;
    }


    /**
     * Hook for subclasses; by default no option reports as selected.
     */
    protected boolean isSelected(PlotAttributeSet attributes)
    {
        return false;
    }


    /**
     * Subclasses override this to resolve a different view than the one getPlotView finds.
     */
    protected PlotView getViewForCommand(WmiView docView)
    {
        return PlotCommand.getPlotView(docView);
    }


    /**
     * Subclasses should override this member.
     */
    public void doCommand(ActionEvent e) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {}

    /**
     * Only the X and Y axis views of the canvas's first subview are invalidated, each with the
     * first gridlines view beneath it. A missing link anywhere in the chain means nothing is
     * invalidated.
     */
    protected void invalidateAxisViews(PlotView model) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        Plot2DView plot2DView = model.findPlotView();

        if (plot2DView != null)
        {
            Plot2DCanvasView canvasView = plot2DView.getPlotCanvas();
            if (canvasView != null)
            {
                Plot2DViewView viewView = (Plot2DViewView)canvasView.getView(0); // I don't think the canvas will have more than
                                                                 // one subview
                if (viewView != null)
                {
                    AbstractPlotModel.PlotCoordinate[] coordinates = {AbstractPlotModel.PlotCoordinate.X_COORDINATE,
                            AbstractPlotModel.PlotCoordinate.Y_COORDINATE};

                    for (int i = 0; i < coordinates.length; i++)
                    {
                        Plot2DAxisView axisView = viewView.getAxisView(coordinates[i]);
                        if (axisView != null)
                        {
                            axisView.invalidate(WmiView.LAYOUT_VALIDITY);
                            WmiView gridlines = WmiViewUtil.findFirstDescendantOfTag(axisView, PlotModelTag.PLOT_2D_GRIDLINES);
                            if(gridlines != null)
                            {
                                gridlines.invalidate(WmiView.LAYOUT_VALIDITY);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Enabled only when a 2D plot can be reached from docView: the view itself, an ancestor, or
     * the view at the position marker.
     */
    public boolean isEnabled(WmiView docView)
    {
        boolean isEnabled = false;

        if (docView != null)
        {
            Plot2DView plotView = getTopPlotView(docView);

            isEnabled = plotView != null;
        }

        return isEnabled;
    }


    /* (non-Javadoc)
     * @see com.tallezo.mathdoc.controller.WmiCommand#getResourcePath()
     */
    protected String getResourcePath()
    {
        return RESOURCES;
    }


    /**
     * Update the axis tickmarks of the plot containing the given model.
     */
    protected void updateTickmarks(PlotModel plotModel) throws WmiNoReadAccessException, WmiNoWriteAccessException
    {
        // Walks plot, then canvas, then subview 0. If any link is missing, the tickmarks are left
        // unchanged without error.
        Plot2DModel plot2DModel = plotModel.findPlotModel();

        if (plot2DModel != null)
        {
            Plot2DCanvasModel canvasModel = plot2DModel.getCanvasModel();
            if (canvasModel != null)
            {
                Plot2DViewModel viewModel = canvasModel.getView(0); // I don't think the canvas will have more
                                                                    // than one subview
                if (viewModel != null)
                {
                    viewModel.updateAxesTickmarks();
                }
            }
        }
    }


    /**
     * Only an event whose source is a WmiView can yield a plot view; any other source gives null.
     */
    protected static PlotView getPlotView(ActionEvent e)
    {
        return getPlotView(e.getSource() instanceof WmiView ? (WmiView)e.getSource() : null);
    }


    /**
     * Lookup order: the view itself if it is a PlotView. Otherwise a PlotSelection in the document
     * is used, and the position marker is not consulted then. Failing that, the marker's view or
     * its nearest PlotView ancestor is used. A null view returns null.
     */
    public static PlotView getPlotView(WmiView view)
    {
        PlotView plotView = null;
        if (view != null)
        {

            plotView = (view instanceof PlotView ? (PlotView)view : null);
            if (plotView == null)
            {
                WmiMathDocumentView docView = view.getDocumentView();
                if (docView != null)
                {
                    WmiSelection selection = docView.getSelection();

                    if (selection instanceof PlotSelection)
                    {
                        plotView = ((PlotSelection)selection).getView();
                    }
                    else
                    {
                        WmiPositionMarker marker = docView.getPositionMarker();
                        if (marker != null)
                        {
                            WmiPositionedView positionedView = marker.getView();
                            if (positionedView instanceof PlotView)
                            {
                                plotView = (PlotView)positionedView;
                            }
                            else
                            {
                                // The PlotView class is looked up by name on first use and cached
                                // in plotViewClass. classForName throws NoClassDefFoundError if
                                // the name cannot be resolved.
                                plotView = (PlotView)WmiViewUtil.findAncestorOfClass(
                                    positionedView,
                                plotViewClass == null ? (plotViewClass = classForName(
                                    "com.tallezo.mathdoc.view.plot.PlotView")) : plotViewClass); // Find top-most selectable PlotView

                                // Climbs until a selectable PlotView is found or the parent is no
                                // longer a PlotView. The result may therefore be a non-selectable
                                // view at the top of the chain.
                                while (plotView != null && !plotView.isSelectable() && plotView.getParentView() instanceof PlotView)
                                {
                                    plotView = (PlotView)plotView.getParentView();
                                }
                            }
                        }
                    }
                }
            }
        }

        return plotView;
    }


    /**
     * Position a dialog near a postitioned view in the document. Do not put the dialog off of the
     * screen or outside the document. If the view is inside a scroll pane, then the dialog will
     * ensure that it stays inside the visible scroll window.
     * 
     * @param dialog
     *            the dialog to move
     * @param view
     *            the view to position near
     */
    public static void positionDialog(JDialog dialog, WmiPositionedView view)
    {
        // A null dialog or view makes this a no-op. All rectangles below are in screen
        // coordinates.
        if (dialog != null && view != null)
        {
            Point docViewOrigin = view.getDocumentView().getLocationOnScreen();
            Point scrollOrigin = null;
            JScrollPane scrollPane = WmiViewUtil.getDocumentScrollPane(view);
            if (scrollPane != null)
            {
                scrollOrigin = scrollPane.getLocationOnScreen();
            }
            Point viewOrigin = WmiViewUtil.getAbsoluteOffset(view);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            // getAbsoluteOffset is relative to the document view, so the document view's screen
            // origin is added.
            viewOrigin.translate(docViewOrigin.x, docViewOrigin.y);

            Rectangle documentRect = null;
            if (scrollOrigin != null)
            {
                documentRect = new Rectangle(scrollOrigin.x, scrollOrigin.y, scrollPane.getWidth(), scrollPane.getHeight());
            }
            Rectangle viewRect = new Rectangle(viewOrigin.x, viewOrigin.y, view.getWidth(), view.getHeight());

            Rectangle actual;
            if (documentRect != null)
            {
                // Clips the view to the visible part of the scroll pane, so the dialog is placed
                // beside what the user can see.
                actual = documentRect.intersection(viewRect);
            }
            else
            {
                // the view is not in a scrollpane, so use the view's size
                actual = viewRect;
            }

            // Heuristic: Put the dialog just to the right of the view. If
            // there is not room, then put it to the left.
            
            int leftX;
            int topY;
            // Example: actual.x=100, width=300, dialog width 200, screen width 1280. 600 <= 1280,
            // so leftX=401. Otherwise it goes left, at max(0, 100-200-1)=0.
            if (actual.x + actual.width + dialog.getWidth() <= screenSize.width)
            {
                leftX = actual.x + actual.width + 1;
            }
            else
            {
                leftX = Math.max(0, actual.x - dialog.getWidth() - 1);
            }

            int height = dialog.getHeight();
            // Centers the dialog vertically on the visible view. Example: y=200, height=400,
            // dialog 100 gives topY=350. If the bottom would pass the screen, the dialog is pinned
            // to the screen bottom, but never above 0.
            if (actual.y + (actual.height - height) / 2 + height <= screenSize.height)
            {
                topY = Math.max(0, actual.y + (actual.height - height) / 2);
            }
            else
            {
                topY = Math.max(0, screenSize.height - dialog.getHeight());
            }
            
            dialog.setLocation(leftX, topY);
        }
    }
    
    /**
     * Precondition: a non-null view must have a model, since its tag is read directly. The view or
     * its nearest PLOT_2D ancestor is used, then the position marker's view as a fallback.
     */
    protected static Plot2DView getTopPlotView(WmiView view) {
        Plot2DView plot2DView = null;
        
        if( view != null ) {
            
            if( view.getModel().getTag() == PlotModelTag.PLOT_2D ) {
                plot2DView = (Plot2DView)view;
            } else {
                plot2DView = (Plot2DView)WmiViewUtil.findAncestorOfTag( view, PlotModelTag.PLOT_2D );
            }
            
            if( plot2DView == null && view.getDocumentView() != null ) {
                WmiPositionMarker marker = view.getDocumentView().getPositionMarker();
				if (marker != null)
				{
					WmiPositionedView positionedView = marker.getView();
                    if( positionedView != null && positionedView.getModel() != null && positionedView.getModel().getTag() == PlotModelTag.PLOT_2D)
                    {
                        plot2DView = (Plot2DView)positionedView;
                    }
                    else
                    {
                        plot2DView = (Plot2DView)WmiViewUtil.findAncestorOfTag(positionedView, PlotModelTag.PLOT_2D);
                    }
				}
            }
        }
        
        return plot2DView;
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError with the
     * original as cause, so lazy lookups need no try block.
     */
    static Class classForName(String className)
    {
        try
        {
            return Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }
}
