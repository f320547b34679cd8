package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.components.WmiContextManager;
import com.tallezo.mathdoc.controller.plot.Plot2DTransformCommand;
import com.tallezo.mathdoc.controller.plot.PlotContextValueListener;
import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.font.WmiFontMetrics;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiUndoManager;
import com.tallezo.mathdoc.model.plot.IllegalPlotStructureException;
import com.tallezo.mathdoc.model.plot.Plot2DAnimationFrameModel;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModelInterface;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewSearcher;
import com.tallezo.mathdoc.view.WmiViewUtil;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;
import com.tallezo.util.RuntimePlatform;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseEvent;
import java.awt.font.TextLayout;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Implementation of the PlotCanvasView interface specific to 
 * 2D plots. Contains 2D plot views.
 */
public class Plot2DCanvasView extends AbstractPlotContainerView implements WmiContainerView, PlotCanvasView {

    // These values are used to over ride the automatic padding sizes
    // for plot2d components (data, function, text, etc.)
    // so that a canvas may force a particular padding value (used when combining plot components)
    int forcedLeftOffset = 0, forcedRightOffset = 0;

    private List<PlotContextValueListener> listenerList = new ArrayList<PlotContextValueListener>();

    /**
     * The plot view which is the target of a mouse roll over event
     */
    private PlotView rolloverView = null;

    /**
     * This array is used to cache the plot views in the 2DCanvas.
     */
    Plot2DViewView[] currentViews = null;

    /**
     * A line drawn from the reported point towards the report window.
     */
    Line2D dynamicLine = null;

    /**
     * The cursor location about which the probe information is displayed.
     */
    Point2D crossPoint = null;

    /**
     * Plot coordinates of nearest point to the cursor location about which the probe information is displayed.
     */
    Point2D crossPlotPoint = null;

    /**
     * Contains the plot-relative text (point data) which is being reported.
     */
    String[] crossText = null;

    /**
     * Contains the text (point data) currently being reported.
     */
    String[] reportText = null;

    /**
     * The class responsible for displaying reports of nearest datum, cursor location, etc.
     */
    Reporter reporter = null;

    public Plot2DCanvasView(WmiModel model, WmiMathDocumentView parentView) {
        super(model, parentView);
    }

    public Plot2DCanvasView(WmiModel model, WmiMathDocumentView parentView, WmiCompositeView compositeParent) {
        super(model, parentView, compositeParent);
    }

    public void addContextValueListener(PlotContextValueListener listener) {
        synchronized (listenerList) {
            // Adding the same listener twice has no effect.
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    public void removeContextValueListener(PlotContextValueListener listener) {
        synchronized (listenerList) {
            if (listenerList.contains(listener)) {
                listenerList.remove(listener);
            }
        }
    }

    private void firePointProbeEvent(Point2D plotCoords) {
        synchronized (listenerList) {
            double[] vals = null;
            // If either coordinate is NaN, listeners receive null instead of values.
            if (!Double.isNaN(plotCoords.getX()) && !Double.isNaN(plotCoords.getY())) {
                vals = new double[]{plotCoords.getX(), plotCoords.getY()};
            }
            for (PlotContextValueListener listener : listenerList) {
                listener.updateValues(vals);
            }
        }
    }

    /**
     * Converts pixel coordinates from the canvas to plot coordinates for the contained
     * plot view.
     *
     * @param pixels          The location to convert.
     * @param viewNumber      the index of the view to use.
     * @return The plot coordinates corresponding to the given pixel coordinates.
     */
    public java.awt.geom.Point2D convertPixelsToPlotCoordinates(java.awt.geom.Point2D pixels, int viewNumber) throws WmiNoReadAccessException {
        Plot2DViewView view = (Plot2DViewView) getView(viewNumber);
        return view.convertPixelsToCoordinates(pixels);
    }

    /**
     * Converts plot coordinates of the  plot view to pixel coordinates relative to the canvas. The coordinate
     * system of the canvas model is taken as the system in use.
     *
     * @param coords          The location to convert.
     * @param viewNumber      The index of the view to use.
     * @return The pixel coordinates corresponding to the given plot coordinates.
     */
    public Point2D convertPlotCoordinatesToPixels(Point2D coords, int viewNumber) throws WmiNoReadAccessException {
        Plot2DViewView view = (Plot2DViewView) getView(viewNumber);
        // The coordinate system is taken from the canvas's own model, which must be a
        // Plot2DViewModel.
        Plot2DViewModel viewModel = (Plot2DViewModel) getModel();
        return view.convertOnePoint(coords.getX(), coords.getY(), viewModel.getCoordinateSystem());
    }

    public Rectangle2D getPixelRangeBounds(int viewNumber) {
        Plot2DViewView view = (Plot2DViewView) getView(viewNumber);
        return view.getPixelRangeBounds();
    }

    /**
     * Recursively call layoutView() on all children
     */
    public void layoutView() throws WmiNoReadAccessException {
        // A valid layout is kept as is. markValid at 229 ends each full pass.
        if (isLayoutValid()) {
            return;
        }

        // States and pre-layout sizes must be set before the axis pixel shifts are calculated, and
        // those shifts must exist before the mappings are adjusted at 203.
        setupAllStates();
        preLayoutCalculations();

        for (WmiView view : WmiViewSearcher.searchDepthFirstForward(this, WmiViewSearcher.matchViewClass(Plot2DAxisView.class))) {
            Plot2DAxisView axisView = (Plot2DAxisView) view;
            axisView.calculatePixelShift();
        }

        //recalculate translation/scaling with the new dimensions here
        //Must happen after the Axis views have been sized properly (i.e. after preLayoutCalculations)
        adjustViewMappings();

        //attributes according to what the canvas is
        setRenderState();

        //lay out each of the children
        for (int i = 0; i < length; i++) {
            WmiView child = getChild(i);
            if (child instanceof WmiPositionedView) {
                ((WmiPositionedView) child).setWidth(width);
                ((WmiPositionedView) child).setHeight(height);
            }
            //call repaint, just in case they're not going to be getting a layout for a long time...
            child.invalidate(LAYOUT_VALIDITY);
        }

        //add any drawing view (G2DDrawingView) that has been added
        PlotMainView pmv = (PlotMainView) findPlotView();
        for (WmiView view : WmiViewSearcher.searchDepthFirstForward(this, WmiViewSearcher.matchViewClass(G2DDrawingContainerView.class))) {
            ((G2DDrawingContainerView) view).addEditListener(pmv);
        }

        //be sure to re-draw in case of any change
        dynamicLine = null;

        super.layoutView();
        this.markValid(LAYOUT_VALIDITY);
    }

    /**
     * The canvas has set the pixel range for the contained plot views, so view translation and
     * scaling mappings must be updated here.
     *
     * @throws WmiNoReadAccessException
     */
    private void adjustViewMappings() throws WmiNoReadAccessException {
        List<PlotLayoutLimitEnumeration.LayoutLimitData> lld = new ArrayList<PlotLayoutLimitEnumeration.LayoutLimitData>();
        Plot2DViewView basePlotView = null;


        //Go through all of the children (each is a plot view contributed to by the plot components)
        //ask each plot view a.) the range of the plot coordinates in that view and b.) how much
        //padding/margin they need. Then ask the Plot2DViewView to adjust mappings so that all
        //in the view will fit.

        int numChildren = this.getChildCount();
        for (int i = 0; i < numChildren; i++) {
            if (getChild(i) instanceof Plot2DViewView) {
                Plot2DViewView tempView = (Plot2DViewView) getChild(i);
                if (tempView.getModel() != null && (tempView.getModel().getTag() == PlotModelTag.PLOT_2D_VIEW || tempView.getModel().getTag() == PlotModelTag.PLOT_2D_POLAR_VIEW)) {
                    // The last child tagged as a 2D or polar view becomes the base view. Only that
                    // view does the final adjustment.
                    basePlotView = tempView;    //only if a base plot/polar view should it contribute
                }
                //tell the view that it is occupying the whole of the canvas and store the necessary bits to adjust mappings

                tempView.setPixelExtents(0, width, 0, height);
                tempView.getMappingAdjustmentData(lld);
            }
        }
        //add info about ranges of the main model (if there is one)
        if (basePlotView != null) {
            Plot2DViewModel basePlotModel = (Plot2DViewModel) basePlotView.getModel();
            if (basePlotModel != null) {
                double[] cartMappingRange = basePlotModel.getCartesianExtents();
                int mode = 0;
                // The base model's cartesian extents go in with the forced left and right offsets,
                // which is how forceCanvasOffsets takes effect.
                lld.add(new PlotLayoutLimitEnumeration.LayoutLimitData(cartMappingRange, 0, 0, forcedLeftOffset, forcedRightOffset, mode));
            }
        }


        //have the core plot view actually do the adjusting
        if (basePlotView != null) {
            // Without a base view, no mappings are adjusted and the collected data is dropped.
            basePlotView.adjustPixelExtents(lld);
        }
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle invalidRegion) {
        if (rc.isLayerActive(2)) {
            // With a cloned graphics the clone is disposed at the end. Otherwise the translate is
            // undone by hand at 358, and the clip is restored from the saved shape.
            if (rc.cloneGCForClip()) {
                g = g.create();
            }
            rc.push(getHorizontalOffset(), getVerticalOffset());

            // Disable text anti-aliasing on non-Mac platforms.
            Graphics2D g2 = (Graphics2D) g;
            // This stays null on Mac, so the hint is only restored where it was changed.
            Object oldAntiAliasHint = null;
            if (!RuntimePlatform.isMac()) {
                oldAntiAliasHint = g2.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            }
            renderState.setGraphics(g2);
            // Set the clipping area so that we don't draw outside the canvas
            Shape clip = g.getClip();
            g.translate(rc.getHorizontalOffset(), rc.getVerticalOffset());
            Point shiftCompensation = new Point(rc.getHorizontalOffset(), rc.getVerticalOffset());
            // The render context's shift is cancelled to match the translate above, so children
            // draw in canvas-local coordinates. The shift is re-applied in reverse at 364 after
            // pop order is restored.
            rc.applyShift(-shiftCompensation.x, -shiftCompensation.y);
            g.clipRect(0, 0, width, height);

            // keep track of the current frame number so that we can
            // determine if we should draw a particular model or not
            int currFrame = 0;
            PlotMainView view = (PlotMainView) getParentView();
            if (view != null) {
                currFrame = view.getCurrentFrameNumber();
            }

            // Put each of the views into one of the 2 lists.  This is done so
            // that all the plot views can call the drawBehind() method first.
            // Both lists keep the order of the children, which defines the
            // order in which things get drawn.
            ArrayList<Plot2DViewView> haveBehind = new ArrayList<Plot2DViewView>();
            ArrayList<WmiPositionedView> haveNoBehind = new ArrayList<WmiPositionedView>();
            WmiPositionedView drawView = null;
            WmiModel drawModel = null;
            // Every PlotViewView child is cast to Plot2DViewView here. The split lets all plot
            // views draw their background (drawBehind) before any other child, and draw their own
            // content after all of them. Children are kept in child order within each list.
            for (int i = 0; i < length; i++) {
                drawView = (WmiPositionedView) children[i];
                if (drawView instanceof PlotViewView) {
                    haveBehind.add((Plot2DViewView) drawView);
                } else if (null != drawView) {
                    haveNoBehind.add(drawView);
                }
            }

            // at this point we just know what class of object we are dealing with
            // but we don't know if it is the wrong frame.
            for (Plot2DViewView view1 : haveBehind) {
                view1.drawBehind(g, rc, invalidRegion);
            }
            for (WmiPositionedView aHaveNoBehind : haveNoBehind) {
                drawView = aHaveNoBehind;
                drawModel = drawView.getModel();
                if (drawModel != null) {
                    if (drawModel.getTag() == PlotModelTag.PLOT_2D_ANIMATION_FRAME) {
                        int mf = ((Plot2DAnimationFrameModel) drawModel).getFrameNumber();
                        //static frames have frame number 0
                        if (mf != 0 && mf != currFrame) {
                            // this frame in not drawn for the current plot
                        } else {
                            drawView.draw(g, rc, invalidRegion);
                        }
                    } else {
                        drawView.draw(g, rc, invalidRegion);
                    }
                }
                // rc.next() is called once for every non-plot-view child, whether it was drawn,
                // skipped as another animation frame, or had no model.
                rc.next();
            }

            // The correct methods will get called in the views.
            for (Plot2DViewView view1 : haveBehind) {
                view1.draw(g, rc, invalidRegion);
            }

            renderState.restoreGraphics(g2);
            if (rc.cloneGCForClip()) {
                g.dispose();
            } else {
                g.translate(-rc.getHorizontalOffset(), -rc.getVerticalOffset());
            }
            g.setClip(clip);
            if (oldAntiAliasHint != null) {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, oldAntiAliasHint);
            }
            rc.applyShift(shiftCompensation.x, shiftCompensation.y);
            rc.pop();
        }
    }


    /**
     * Retrieve the view with the given number.
     *
     * @param viewNumber the number of the view being requested. This is referenced as an index starting at 0.
     * @return The view corresponding to the index. Null if there is no corresponding view.
     */
    public PlotViewView getView(int viewNumber) {
        // The search matches the view number, not the child index, and returns the first match.
        for (int i = 0; i < getChildCount(); i++) {
            WmiView view = getChild(i);
            if (view instanceof PlotViewView && ((PlotViewView) view).getViewNumber() == viewNumber) {
                return (PlotViewView) view;
            }
        }
        return null;
    }

    public PlotCanvasView findCanvasView() {
        return this;
    }

    ///////////////////////////////////////////////////////////////////////
    //
    // Drawing and board state methods
    //


    /**
     * Sets the render state based on settings discovered in the model tree.
     */
    protected void setRenderState() throws WmiNoReadAccessException {
        super.setRenderState();

        int shadingscheme = ((PlotAttributeSet) getModel().getAttributesForRead()).getShadingscheme();
        // Shading schemes below 5 replace the paint with view 0's colour shader. Other values keep
        // the paint from super.setRenderState. View 0 must be a Plot2DViewView.
        if (shadingscheme < 5) {
            Plot2DViewView mainView = (Plot2DViewView) getView(0);
            renderState.overridePaint(mainView.getColorShader(shadingscheme));
        }

    }

    /**
     * Updates the mouse cursor based upon the mouse mode currently in use.
     *
     * @return true if a cursor was selected, false otherwise.
     */
    public boolean updateCursor() {
        Cursor cursor = null;
        PlotMainView pmv = findPlotView();
        boolean result = false;
        if (pmv != null) {
            PlotMainModel model = (PlotMainModel) pmv.getModel();
            cursor = Plot2DTransformCommand.getCursor(model.getMouseMode().ordinal());
            if (cursor != null) {
                setCursor(cursor);
                result = true;
            }
        }
        return result;
    }

    // Only plot views are checked for their components.
    public void collectNearestComponentCandidates(Collection<PlotView.NearestCandidate> candidates, Point2D pixelPoint, float bestDistance) {
        for (int i = 0; i < getChildCount(); i++) {
            WmiView view = getChild(i);
            if (view instanceof PlotView) {
                ((PlotView) view).collectNearestComponentCandidates(candidates, pixelPoint, bestDistance);
            }
        }
    }

    public PlotView findObjectForSelection(Point2D pixelPoint, float pixelTolerance) {
        List<PlotView.NearestCandidate> candidates = new ArrayList<PlotView.NearestCandidate>();
        collectNearestComponentCandidates(candidates, pixelPoint, pixelTolerance);

        float bestDistance = pixelTolerance;
        PlotView bestComponent = null;

        for (PlotView.NearestCandidate nc : candidates) {
            if (nc != null) {
                if (nc.dimension == 0 && nc.distance < bestDistance) {
                    bestDistance = nc.distance;
                    bestComponent = nc.view;
                }
            }
        }

        // Line-like (1-d) components are only considered when no point-like (0-d) component lies
        // within 5 px. So a marker close to the cursor wins over a curve passing nearer.
        if (bestDistance > 5) {
            // Only check for 1-d components if the
            // mouse is not pointing to a 0-d component
            for (PlotView.NearestCandidate nc : candidates) {
                if (nc != null) {
                    if (nc.dimension == 1 && nc.distance < bestDistance) {
                        bestDistance = nc.distance;
                        bestComponent = nc.view;
                    }
                }
            }
        }
        // This pass runs unless an exact hit (distance 0) was found. It takes the nearest
        // candidate of any dimension, and on equal distance the smaller size wins. bestSize starts
        // at 1e6, so a tied candidate of that size or larger never replaces the current choice.
        if (bestDistance > 0) {
            // Otherwise take the nearest component of any dimension,
            // preferring the smallest one on equal distance.
            float bestSize = 1.0e6f;
            for (PlotView.NearestCandidate nc : candidates) {
                if (nc != null) {
                    if (nc.distance < bestDistance || (nc.distance == bestDistance && nc.size < bestSize)) {
                        bestDistance = nc.distance;
                        bestSize = nc.size;
                        bestComponent = nc.view;
                    }
                }
            }
        }

        return bestComponent;
    }

    /**
     * Clears all the reporting crosshair lines and reporting text.
     */
    public void clearReportingInfo() {
        boolean needsRepaint = false;
        if (dynamicLine != null) {
            dynamicLine = null;
            needsRepaint = true;
        }
        if (crossPoint != null) {
            crossPoint = null;
            needsRepaint = true;
        }
        // Hiding the window alone does not trigger a repaint.
        if (reporter != null) {
            reporter.hideReportWindow();
        }
        if (rolloverView != null) {
            rolloverView = null;
            needsRepaint = true;
        }
        if (needsRepaint) {
            findPlotView().forceImmediateRepaint();
        }
    }

    /**
     * A click near a component of this plot makes it the document's selection, the component the
     * plot commands act on; a click away from every component, or on an editable text (a legend
     * entry), leaves the whole plot current.
     */
    public void onMouseClicked(MouseEvent e) {
        PlotView component = findEditableTextView(e.getPoint()) == null ? findObjectForSelection((Point2D) e.getPoint(), 5) : null;
        if (component != null) {
            getDocumentView().setSelection(new PlotSelection(component));
        }
    }

    public void onMouseDragged(MouseEvent e) {
    }

    public void onMouseExited(MouseEvent e) {
        clearReportingInfo();
    }

    /**
     * This method is different from most such methods because it returns only editable text children (i.e. only one
     * type of the child component).
     */
    public WmiPositionedView getChildView(Point localPoint) {
        return findEditableTextView(localPoint);
    }

    /**
     * Fire the point probe event
     */
    public void firePointProbeEvent(MouseEvent e) {
        if (WmiModelLock.readLock(getModel(), false)) {

            try {

                firePointProbeEvent(convertPixelsToPlotCoordinates(e.getPoint(), 0));

            } catch (WmiNoReadAccessException ex) {
                WmiErrorLog.log(ex);
            } finally {
                WmiModelLock.readUnlock(getModel());
            }
        }
    }

    public void onMouseMoved(MouseEvent e) {
        WmiMathDocumentView documentView = getDocumentView();
        WmiContextManager manager = documentView.getContextManager();

        //Always update the cursor when the mouse moves inside of the canvas.
        updateCursor();
        //When the menu for an mRegion within a canvas is visible, we do not want
        //to interfere with crossPoint or dynamicLine, reportText or anything
        //else that would require repainting.
        if (manager != null && !manager.isMenuVisible() && WmiModelLock.readLock(getModel(), false)) {

                try {
                    PlotMainView view = this.findPlotView();
                    if (view != null) {
                        PlotMainModel model = (PlotMainModel) view.getModel();
                        if (model != null) {
                            PlotMainModel.MouseMode mode = model.getMouseMode();
                            // Only PROBE and CLICK_AND_DRAG modes report values. Any other mode
                            // clears the report.
                            if (mode == PlotMainModel.MouseMode.PROBE || mode == PlotMainModel.MouseMode.CLICK_AND_DRAG) {
                                boolean needsRepaint = false; // Whether or not to repaint is calculated first.
                                if (reporter == null) {
                                    reporter = new Reporter();
                                }
                                PlotMainModel.ProbeInfo probeInfo = model.getProbeInfo();

                                if (probeInfo == PlotMainModel.ProbeInfo.CURSOR) {
                                    // Cursor -- draw cross hairs, report a point for current position
                                    Point nearestPoint = e.getPoint();
                                    // crossPoint refers to the event's own Point object.
                                    crossPoint = (Point2D) nearestPoint;
                                    crossPlotPoint = convertPixelsToPlotCoordinates((Point2D) nearestPoint, 0);
                                    // show report window
                                    reporter.newReportTask(false);
                                    needsRepaint = true;
                                } else if (probeInfo == PlotMainModel.ProbeInfo.NEARDATUM) {
                                    // Nearest datum -- draw cross hairs at datum, report a point
                                    Point mousePoint = e.getPoint();
                                    PlotView nearestView = null;
                                    if (documentView != null) {
                                        WmiSelection selection = documentView.getSelection();
                                        if (selection instanceof PlotSelection) {
                                            nearestView = ((PlotSelection) selection).getView();
                                        } else {
                                            // A current plot selection takes precedence. Otherwise
                                            // the nearest component within 1000 px is used.
                                            nearestView = findObjectForSelection((Point2D) mousePoint, 1000);
                                        }
                                    }
                                    // Get nearest datum to mouse point from nearest component view
                                    if (nearestView instanceof AbstractPlot2DComponentView) {
                                        AbstractPlot2DComponentView nearestComponentView = (AbstractPlot2DComponentView) nearestView;
                                        // Both outputs start as NaN. If getNearestPlotData fills
                                        // neither, listeners get null values from
                                        // firePointProbeEvent.
                                        crossPoint = new Point2D.Double(Double.NaN, Double.NaN);
                                        crossPlotPoint = new Point2D.Double(Double.NaN, Double.NaN);
                                        // false asks for the nearest data point. The line mode at
                                        // 623 passes true for the nearest point on the line.
                                        nearestComponentView.getNearestPlotData(mousePoint, Float.POSITIVE_INFINITY, false, crossPlotPoint, crossPoint);
                                        firePointProbeEvent(crossPlotPoint);

                                        // Show report window
                                        reporter.newReportTask(crossPoint.getX() < mousePoint.getX());
                                        if (dynamicLine != null) {
                                            dynamicLine = null;
                                        }
                                        needsRepaint = true;
                                    }
                                } else if (probeInfo == PlotMainModel.ProbeInfo.NEARLINE) {
                                    // Nearest point on line -- draw cross hairs at point, report the point
                                    Point mousePoint = e.getPoint();
                                    PlotView nearestView = null;
                                    if (documentView != null) {
                                        WmiSelection selection = documentView.getSelection();
                                        if (selection instanceof PlotSelection) {
                                            nearestView = ((PlotSelection) selection).getView();
                                        } else {
                                            nearestView = findObjectForSelection((Point2D) mousePoint, 1000);
                                        }
                                    }
                                    // Get nearest datum to mouse point from nearest component view
                                    if (nearestView instanceof AbstractPlot2DComponentView) {
                                        AbstractPlot2DComponentView nearestComponentView = (AbstractPlot2DComponentView) nearestView;
                                        crossPoint = new Point2D.Double(Double.NaN, Double.NaN);
                                        crossPlotPoint = new Point2D.Double(Double.NaN, Double.NaN);
                                        nearestComponentView.getNearestPlotData(mousePoint, Float.POSITIVE_INFINITY, true, crossPlotPoint, crossPoint);
                                        firePointProbeEvent(crossPlotPoint);

                                        // Show report window
                                        reporter.newReportTask(crossPoint.getX() < mousePoint.getX());
                                        if (dynamicLine != null) {
                                            dynamicLine = null;
                                        }
                                        needsRepaint = true;
                                    }
                                } else if (probeInfo == PlotMainModel.ProbeInfo.NONE) {
                                    // No probe -- Only clear text and crosshairs
                                    if (crossPoint != null) {
                                        crossPoint = null;
                                        needsRepaint = true;
                                    }
                                    reporter.hideReportWindow();
                                }
                                // The dynamic line is dropped on every move and redrawn only when
                                // the delayed window appears.
                                if (dynamicLine != null) {
                                    dynamicLine = null;
                                    needsRepaint = true;
                                }
                                if (needsRepaint) {
                                    findPlotView().forceImmediateRepaint();
                                }

                            } else {
                                clearReportingInfo();
                            }
                        }
                    }
                } catch (WmiNoReadAccessException ex) {
                    WmiErrorLog.log(ex);
                } finally {
                    WmiModelLock.readUnlock(getModel());
                }
        } else {
            clearReportingInfo();
        }

        //determine if a rollover is happening. If so, show it
        PlotMainView pmv = findPlotView();
        if (PlotMainView.isRolloverHighlightingEnabled() && !((PlotMainModel) pmv.getModel()).isAnimationPlaying()) {
            if (((PlotMainModel) pmv.getModel()).getMouseMode() == PlotMainModel.MouseMode.PROBE) {
                // Rollover uses a 10 px tolerance, much tighter than the 1000 px probe search.
                PlotView nearestObj = findObjectForSelection((Point2D) e.getPoint(), 10);
                pmv.enableImageCaching(true);
                if (rolloverView != nearestObj) {
                    rolloverView = nearestObj;
                    pmv.forceImmediateRepaint();
                }
            } else {
                // The rollover is cleared in other mouse modes only while highlighting is enabled
                // and no animation is playing.
                rolloverView = null;
            }
        }

        e.consume();
    }

    /**
     * Stores the plot-relative coords of the object being reported.
     */
    private void storePlotCoordsAsText() {
        PlotMainModel.ProbeInfo probeInfo = null;
        PlotMainView pmv = findPlotView();
        if (pmv != null) {
            PlotMainModel model = (PlotMainModel) pmv.getModel();
            if (model != null) {
                probeInfo = model.getProbeInfo();
            }
        }
        if (probeInfo == PlotMainModel.ProbeInfo.CURSOR) {
            // Cursor -- cross hairs at cursor, report a pair of values at cursor
            // Get report text -- Worry about precision of reported values XXX
            // XXX String patterns need to be set dynamically to handle large/small ranges
            DecimalFormat format = new DecimalFormat();
            double crossX = crossPlotPoint.getX();
            double crossY = crossPlotPoint.getY();
            // Values beyond ±1e6, or nonzero and within ±1e-6, use scientific form. For example,
            // 2500000 gives "2.5E6" and 4e-7 gives "4E-7". Otherwise up to three decimals are
            // kept, so 3.14159 gives "3.142".
            if (crossX > 1.0e6 || crossX < -1.0e6 || (crossX > 0.0 && crossX < 1.0e-6) || (crossX < 0.0 && crossX > -1.0e-6)) {
                format.applyPattern("0.###E0");
            } else {
                format.applyPattern("#.###");
            }
            String xString = format.format(crossX);
            if (crossY > 1.0e6 || crossY < -1.0e6 || (crossY > 0.0 && crossY < 1.0e-6) || (crossY < 0.0 && crossY > -1.0e-6)) {
                format.applyPattern("0.###E0");
            } else {
                format.applyPattern("#.###");
            }
            String yString = format.format(crossY);
            crossText = new String[]{xString, yString};
        } else if (probeInfo == PlotMainModel.ProbeInfo.NEARDATUM) {
            // The nearest datum is reported at full double precision via Double.toString.
            crossText = new String[]{
                    Double.toString(crossPlotPoint.getX()),
                    Double.toString(crossPlotPoint.getY())
            };
        } else if (probeInfo == PlotMainModel.ProbeInfo.NEARLINE) {
            DecimalFormat format = new DecimalFormat();
            double crossX = crossPlotPoint.getX();
            double crossY = crossPlotPoint.getY();
            // In line mode the x value switches to scientific form only beyond ±1e12 or within
            // ±1e-12. The y value at 728 uses the ±1e6 and 1e-6 bounds. Both keep up to twelve
            // fractional digits.
            if (crossX > 1.0e12 || crossX < -1.0e12 || (crossX > 0.0 && crossX < 1.0e-12) || (crossX < 0.0 && crossX > -1.0e-12)) {
                format.applyPattern("0.############E0");
            } else {
                format.applyPattern("#.############");
            }
            String xString = format.format(crossX);
            if (crossY > 1.0e6 || crossY < -1.0e6 || (crossY > 0.0 && crossY < 1.0e-6) || (crossY < 0.0 && crossY > -1.0e-6)) {
                format.applyPattern("0.############E0");
            } else {
                format.applyPattern("#.############");
            }
            String yString = format.format(crossY);
            crossText = new String[]{xString, yString};
        } else if (probeInfo == PlotMainModel.ProbeInfo.NONE) {
            if (crossText != null) {
                crossText = null;
            }
        }
    }

    public void onMousePressed(MouseEvent e) {
    }

    public void onMouseReleased(MouseEvent e) {
    }

    public void setFocus(boolean b) {
    }

    public String getReportText() {
        // Returns null for no text. Each line is followed by a newline, so {"1.5", "2"} becomes
        // "1.5\n2\n".
        if (reportText == null || reportText.length == 0) {
            return null;
        }

        StringBuffer textBuffer = new StringBuffer();
        for (String aReportText : reportText) {
            textBuffer.append(aReportText);
            textBuffer.append('\n');
        }
        return textBuffer.toString();
    }

    /**
     * Returns a G2DDrawingContainerView child of a Plot2DTextView or of a Plot2D axis
     * that contains the local point. A null value indicates that no such view can be found.
     *
     * @param localPoint The point in the CoreView coordinates
     */
    public G2DDrawingContainerView findEditableTextView(Point localPoint) {
        G2DDrawingContainerView view = null;
        // The point is cloned because the axis search translates it in place, and the caller's
        // Point must not move.
        Point localCoords = (Point) localPoint.clone();
        // Search through the children
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child.getModel() == null) {
                continue;
            }
            // Only static frames and the frame currently shown are searched for border text.
            if (child.getModel().getTag() == PlotModelTag.PLOT_2D_STATIC_FRAME ||
                    (child.getModel().getTag() == PlotModelTag.PLOT_2D_ANIMATION_FRAME &&
                            ((Plot2DAnimationFrameModel) child.getModel()).getFrameNumber() == findPlotView().getCurrentFrameNumber())) {
                WmiCompositeView compositeView = (WmiCompositeView) child;
                // search through the grand children
                for (int j = 0; j < ((WmiCompositeView) child).getChildCount(); j++) {
                    WmiView grandChild = compositeView.getChild(j);
                    if (grandChild instanceof Plot2DTextView) {
                        Plot2DTextView textView = (Plot2DTextView) grandChild;
                        // search through the great grand children
                        if (textView.getChildCount() > 0) {
                            // Only a text view's first child is checked.
                            WmiView greatGrandChild = textView.getChild(0);
                            // if this is a drawing container view and it contains the point,
                            // we are done.
                            if (greatGrandChild instanceof G2DDrawingContainerView
                                    && ((G2DDrawingContainerView) greatGrandChild)
                                    .getBounds().contains(localCoords)) {
                                view = (G2DDrawingContainerView) greatGrandChild;
                                // The break leaves only the grandchild loop. The outer loop keeps
                                // going, so a matching view in a later frame replaces this one.
                                break;
                            }
                        }
                    }
                }
            }
        }

        // if we didn't find a view in the border labels
        if (view == null) {
            // check the axes
            Plot2DViewView mainView = (Plot2DViewView) getView(0);
            for (int i = 0; i < mainView.getChildCount(); i++) {
                WmiView child = mainView.getChild(i);
                if (child.getModel() == null) {
                    continue;
                }
                if (child.getModel() instanceof Plot2DAxisModelInterface) {
                    Plot2DAxisViewInterface axisView = (Plot2DAxisViewInterface) child;
                    // Axis children report bounds relative to their axis, so the point is shifted
                    // into axis coordinates here and shifted back at 826.
                    localCoords.translate(-axisView.getHorizontalOffset(), -axisView.getVerticalOffset());
                    for (int j = 0; j < axisView.getChildCount(); j++) {
                        WmiView grandChild = axisView.getChild(j);
                        if (((WmiPositionedView) grandChild).getBounds().contains(localCoords)) {
                            if (grandChild instanceof G2DDrawingContainerView) {
                                view = (G2DDrawingContainerView) grandChild;
                                // The break leaves only the grandchild loop, so the translate at
                                // 826 still runs and localCoords is back in canvas coordinates
                                // before the next axis is tried.
                                break;
                            }
                        }
                    }
                    localCoords.translate(axisView.getHorizontalOffset(), axisView.getVerticalOffset());
                } else if (child instanceof Plot2DLegendView && view == null) {
                    // the legend entries' text boxes
                    view = ((Plot2DLegendView) child).findLabelView(localCoords);
                }
            }
        }
        return view;
    }

    //draw the rollover, if one is defined, along with the dynamic line and the cross hairs
    public void drawRolloverView(Graphics2D g2d, WmiRenderPath rc) {
        int x = getHorizontalOffset();
        int y = getVerticalOffset();
        PlotMainView pmv = findPlotView();
        if (pmv != null) {
            // Drawing is relative to the main view, so its origin is added to the canvas offset.
            // The translate is undone at 864.
            x += pmv.getBounds().x;
            y += pmv.getBounds().y;
        }
        g2d.translate(x, y);
        if (rolloverView != null) {
            rolloverView.drawRollover(g2d, rc);
        }

        if (dynamicLine != null) {
            // The dynamic line is only drawn on screen, never in other renders.
            if (rc.isScreenDraw()) {
                Color oldColor = g2d.getColor();
                g2d.setColor(Color.GRAY);
                g2d.draw(dynamicLine);
                g2d.setColor(oldColor);
            }
        }
        if (crossPoint != null) {
            // Draw cross hairs
            Rectangle2D pixelRangeBounds = this.getPixelRangeBounds(0);
            Graphics g = g2d.create();
            // TODO LATER : Have color stored in model; only use safe system colors.
            g.setColor(Color.GRAY);
            g.drawLine((int) crossPoint.getX(), (int) pixelRangeBounds.getMinY(), (int) crossPoint.getX(), (int) pixelRangeBounds.getMaxY());
            g.drawLine((int) pixelRangeBounds.getMinX(), (int) crossPoint.getY(), (int) pixelRangeBounds.getMaxX(), (int) crossPoint.getY());
            g.dispose();
        }
        g2d.translate(-x, -y);
    }

    public boolean hasRolloverView() {
        return rolloverView != null;
    }

    public void forceCanvasOffsets(int left, int right) {
        forcedLeftOffset = left;
        forcedRightOffset = right;
        // Invalidating makes the next layout apply the new offsets in adjustViewMappings.
        invalidate(LAYOUT_VALIDITY);
    }

    public int[] getCanvasOffsets() {
        //hack, just pass canvas 0 along for now
        PlotViewView view = getView(0);
        if (view instanceof Plot2DViewView) {
            //assumes top and bottom are the same

            Rectangle2D pixelRect = ((Plot2DViewView) view).getPixelRangeBounds();
            // Left margin is the rounded pixel range start, and right margin is the width minus
            // the rounded end. For example, width 400 and range 50 to 370.4 give [50, 30].
            return new int[]{(int) Math.round(pixelRect.getMinX()), getWidth() - (int) Math.round(pixelRect.getMaxX())};
        } else {
            // Thrown when view 0 is missing or is not a Plot2DViewView.
            throw new IllegalPlotStructureException("Cannot find a view for this canvas");
        }
    }

    /**
     * Change the scaling of the plots within the canvas about the mouse position.
     * This handles the scaling.
     *
     * @param nearPoint start point, in pixel coords (not relative to canvas offsets)
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    public void scaleCanvasByMouse(Point nearPoint, boolean updateModel, String commandName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentModel doc;
        WmiUndoManager undoMan;
        WmiModel model = getModel();
        if (model != null) {
            doc = model.getDocument();
            undoMan = doc.getUndoManager();

            // The plot view array is built once from the PlotViewView children and reused by later
            // scale and translate calls.
            if (currentViews == null) {
                ArrayList<Plot2DViewView> trueViews = new ArrayList<Plot2DViewView>();
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChild(i) instanceof PlotViewView) {
                        trueViews.add((Plot2DViewView) getChild(i));
                    }
                }
                currentViews = trueViews.toArray(new Plot2DViewView[trueViews.size()]);
            }

            //hack - but cycle back through the views in the model tree
            for (int i = 0; i < currentViews.length; i++) {
                double[] pixelMappings = currentViews[i].calculateScalingExtents(nearPoint);
                // Views whose extents are missing, shorter than four values, or infinite are
                // skipped and left unchanged.
                if (pixelMappings == null || pixelMappings.length < 4 || Double.isInfinite(pixelMappings[0]) || Double.isInfinite(pixelMappings[1]) || Double.isInfinite(pixelMappings[2]) || Double.isInfinite(pixelMappings[3])) {
                    continue;
                }
                Plot2DViewModel plotModel = (Plot2DViewModel) currentViews[i].getModel();
                // Scaling keeps the plot centred, unlike the plain extents set when translating at
                // 974.
                plotModel.setCartesianExtentsAboutCentre(pixelMappings);
                plotModel.updateAxesTickmarks();

                //update the model tree
                try {
                    // Each view's change is committed as an edit and merged into the previous
                    // coalescable edit, so a whole drag becomes one undo step.
                    doc.update(commandName);
                    undoMan.makeLastEditCoalescable(true);
                    //Coalesce the edits
                    undoMan.coalesceLastEdits();
                } catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                }
            }
            // updateModel closes the chain, so the next edit starts a new undo step.
            if (updateModel) {
                undoMan.makeLastEditCoalescable(false);
            }
        }
    }

    /**
     * Translate the canvas according to the mouse position.
     * This handles the scrolling action of dragging the plot.
     *
     * @param currPoint start point, in pixel coords (not relative to canvas offsets)
     * @throws WmiNoWriteAccessException
     * @throws WmiNoReadAccessException
     */
    public void translateCanvasByMouse(Point currPoint, boolean updateModel, String commandName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        WmiMathDocumentModel doc;
        WmiUndoManager undoMan;
        WmiModel model = getModel();
        if (model != null) {
            doc = model.getDocument();
            undoMan = doc.getUndoManager();

            if (currentViews == null) {
                ArrayList<Plot2DViewView> trueViews = new ArrayList<Plot2DViewView>();
                for (int i = 0; i < getChildCount(); i++) {
                    if (getChild(i) instanceof PlotViewView) {
                        trueViews.add((Plot2DViewView) getChild(i));
                    }
                }
                currentViews = trueViews.toArray(new Plot2DViewView[trueViews.size()]);
            }

            //hack - but cycle back through the views in the model tree
            for (int i = 0; i < currentViews.length; i++) {
                double[] pixelMappings = currentViews[i].calculateTranslationExtents(currPoint);
                if (pixelMappings == null || pixelMappings.length < 4 || Double.isInfinite(pixelMappings[0]) || Double.isInfinite(pixelMappings[1]) || Double.isInfinite(pixelMappings[2]) || Double.isInfinite(pixelMappings[3])) {
                    continue;
                }
                Plot2DViewModel plotModel = (Plot2DViewModel) currentViews[i].getModel();
                plotModel.setCartesianExtents(pixelMappings);
                plotModel.updateAxesTickmarks();

                //update the model tree
                try {
                    doc.update(commandName);
                    undoMan.makeLastEditCoalescable(true);
                    //Coalesce the edits
                    undoMan.coalesceLastEdits();
                } catch (WmiNoUpdateAccessException ex) {
                    WmiErrorLog.log(ex);
                }
            }
            // updateModel closes the undo chain here as well.
            if (updateModel) {
                undoMan.makeLastEditCoalescable(false);
            }
        }
    }

    public void rotateCanvasByMouse(Point prevPoint, Point nextPoint, boolean updateModel, String commandName) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // Does nothing for 2D Canvas
    }

    public void release() {
        clearReportingInfo();
        if (reporter != null) {
            reporter.reportTimer.cancel();
            if (reporter.reportWindow instanceof JWindow) {
                ((JWindow) reporter.reportWindow).dispose();
            }
            reporter = null;
        }
        super.release();
    }

    ///////////////////////////////////////////////////////
    //
    // This class is responsible for displaying cursor and nearest
    // datum information.
    private class Reporter {

        // The task that shows the report window after the delay
        private TimerTask task;

        // The border around the text.
        private final int BORDER = 3;

        // The delay between mouse movement and the report window
        // appearing.
        private final int DELAY = 100;

        private static final int WINDOW_X_OFFSET = 10;
        private static final int WINDOW_Y_OFFSET = 10;

        // The window that displays the report text.
        private Component reportWindow = null;

        // The Timer that controls the delay between mouse movements
        // and the display of the report window.
        private Timer reportTimer = new Timer();

        // true iff we want the report window displayed on the left side
        private boolean showLeft = false;
        // The 2D position where the report window will appear
        private Point2D reportPos = null;

        // The layout of the text displayed in this
        private TextLayout[] textLayout = null;

        // if the line requires a different orientation set paintLeft to true
        // otherwise set it to false
        void newReportTask(boolean paintLeft) {
            // Precondition: a probe position has been set. storePlotCoordsAsText also reads
            // crossPlotPoint, which is set together with crossPoint.
            assert crossPoint != null : "Must have a non-null cursor position";

            storePlotCoordsAsText();
            // No text means the probe mode is NONE or no main view was found. In that case no
            // report is scheduled and any earlier task stays in place.
            if (crossText == null) {
                return;
            }
            // reportText gets its own array, so getReportText stays independent of the crossText
            // array.
            reportText = crossText.clone();

            showLeft = paintLeft;
            reportPos = crossPoint;
            if (reportWindow != null) {
                reportWindow.setVisible(false);
            }

            if (crossText != null) {
                textLayout = new TextLayout[crossText.length];
                for (int i = 0; i < crossText.length; i++) {
                    textLayout[i] = new TextLayout(crossText[i], new Font("Arial", Font.PLAIN, 12), WmiFontMetrics.getScreenContext());
                }
            }

            // cancel any previous tasks....
            if (task != null) {
                // Each mouse move cancels the pending task and starts a new DELAY (100 ms)
                // countdown. The window therefore only appears once the mouse pauses.
                task.cancel();
                task = null;
            }
            task = new TimerTask() {
                public void run() {
                    // The Timer runs on its own thread. invokeLater moves the window work onto the
                    // Swing event thread.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // reportPos is read when the task runs, not when it was created.
                            showReportWindow(reportPos);
                        }
                    });
                }
            };
            reportTimer.schedule(task, DELAY);
        }

        private void showReportWindow(Point2D loc) {
            assert textLayout != null : "Must have a non-null list of texts to be displayed";

            // Make sure the report window exists
            if (reportWindow == null) {
                Container view = getDocumentView();
                // The report window needs an owner Frame, so the search walks up the document
                // view's parents. If none is found, no window is created and the report is never
                // shown.
                while (!(view instanceof Frame)) {
                    view = view.getParent();
                    if (view == null) {
                        break;
                    }
                }
                if (view instanceof Frame) {
                    reportWindow = new ReportWindow((Frame) view);
                }
            }

            // textLayout is null after hideReportWindow, so a report hidden before this runs does
            // not reappear.
            if (reportWindow != null && textLayout != null) {
                int x = 0;
                int y = 0;
                Point converted = WmiViewUtil.getAbsoluteOffset(Plot2DCanvasView.this);

                // Dummy up the line
                if (dynamicLine == null) {
                    dynamicLine = new Line2D.Float();
                }

                int width = 0;
                int height = 0;

                for (TextLayout layout : textLayout) {
                    // The window height is the sum of each line's height plus BORDER, and the
                    // width is the widest line. For example, two lines 12 px tall give 2 * (12 +
                    // 3) = 30, and 30 + 9 = 39 px after the outer border at 1130.
                    height += layout.getBounds().getHeight() + BORDER;
                    if (layout.getBounds().getWidth() > width) {
                        width = (int) layout.getBounds().getWidth();
                    }
                }
                // place the report window below and to the right of the reported point
                x = ((int) reportPos.getX()) + WINDOW_X_OFFSET + converted.x;
                y = ((int) reportPos.getY()) + WINDOW_Y_OFFSET + converted.y;

                // calculate the bending pattern of the dynamic line
                Point2D p1 = new Point2D.Double(reportPos.getX(), reportPos.getY());
                // The dynamic line runs WINDOW_X_OFFSET and WINDOW_Y_OFFSET px from the point
                // toward the window's corner, for example (100, 80) to (110, 90). It is mirrored
                // to (90, 90) when the window is on the left.
                Point2D p2 = new Point2D.Double(p1.getX() + WINDOW_X_OFFSET, p1.getY() + WINDOW_Y_OFFSET);

                if (showLeft) {
                    // When the report goes on the left, the window's right edge sits
                    // WINDOW_X_OFFSET px left of the point, since the window is width + 3 * BORDER
                    // wide. For example, point x 200, canvas offset 50 and text width 60 give x =
                    // 250 - (10 + 60 + 9) = 171, so the window spans 171 to 240.
                    x = ((int) reportPos.getX()) + converted.x - (WINDOW_X_OFFSET + width + BORDER + BORDER + BORDER);
                    p2.setLocation(p1.getX() - WINDOW_X_OFFSET, p2.getY());
                }

                dynamicLine.setLine(p1.getX(), p1.getY(), p2.getX(), p2.getY());

                Point docViewPoint = getDocumentView().getLocationOnScreen();
                x += docViewPoint.x;
                y += docViewPoint.y;
                reportWindow.setBounds(x, y, width + BORDER + BORDER + BORDER, height + BORDER + BORDER + BORDER);
                reportWindow.setVisible(true);
                findPlotView().forceImmediateRepaint();
            }
        }

        private void hideReportWindow() {
            if (task != null) {
                task.cancel();
                task = null;
            }

            if (reportWindow != null) {
                reportWindow.setVisible(false);
            }

            // Clearing the layouts makes a later repaint of the panel draw no text.
            textLayout = null;
        }

        private class ReportWindow extends JWindow {
            private static final long serialVersionUID = -7065993912721112439L;

            public ReportWindow(Frame parent) {
                super(parent);
                this.getContentPane().add(new ReportWindowPanel());
            }
        }

        private class ReportWindowPanel extends JPanel {
            private static final long serialVersionUID = 1L;

            private static final float GREY_ALPHA = 0.9f;
            private static final float GREY_VALUE = 0.95f;

            public void paint(Graphics graphics) {
                // Clear the Window
                Graphics2D g2d = (Graphics2D) graphics.create();
                // The background is light grey at 0.9 opacity, drawn on a copy so the composite
                // does not affect the text or the border.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, GREY_ALPHA));
                g2d.setColor(new Color(GREY_VALUE, GREY_VALUE, GREY_VALUE));
                g2d.fillRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
                g2d.dispose();

                // Draw the text
                if (textLayout != null) {
                    // Text starts 2 * BORDER from the top. Each line is drawn at its baseline, pos
                    // + line height, and the next line starts BORDER below it.
                    int pos = BORDER + BORDER;
                    for (TextLayout layout : textLayout) {
                        // The text is drawn with the original graphics, not the translucent copy,
                        // so it is not blended with GREY_ALPHA.
                        layout.draw((Graphics2D) graphics, BORDER, pos + (int) layout.getBounds().getHeight());
                        pos += layout.getBounds().getHeight() + BORDER;
                    }
                }

                // Draw the border
                graphics.drawRect(0, 0, this.getWidth() - 1, this.getHeight() - 1);
            }
        }
    }
}
