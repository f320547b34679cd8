package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiResizableContainerView;
import com.tallezo.mathdoc.view.WmiResizeDecorator;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.Collection;

/**
 * Base of the plot views.
 */
public abstract class AbstractPlotView extends WmiResizableContainerView implements PlotView {

    public AbstractPlotView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public AbstractPlotView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    public Plot2DView findPlotView() {
        return findPlotView(this);
    }

    /**
     * The nearest Plot2DView at or above the view.
     */
    static Plot2DView findPlotView(WmiView view) {
        while (view != null && !(view instanceof Plot2DView)) {
            view = view.getParentView();
        }
        return (Plot2DView) view;
    }

    /**
     * The canvas at or above the view; start is returned when it is one.
     */
    public static PlotCanvasView getCanvasView(WmiView start) {
        WmiView view = start;
        while (view != null && !(view instanceof PlotCanvasView)) {
            view = view.getParentView();
        }
        return (PlotCanvasView) view;
    }

    /**
     * The canvas this view lies on.
     */
    public PlotCanvasView findCanvasView() {
        return getCanvasView(this);
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        doDraw((Graphics2D) g, rc, bounds);
    }

    /**
     * Draws the view; by default its children.
     */
    protected void doDraw(Graphics2D g, WmiRenderPath rc, Rectangle bounds) {
        super.draw(g, rc, bounds);
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * A click in the plot makes the plot (not the part clicked) the document's position marker,
     * framed by its decorator, which does not resize it: the plot commands act on the plot at the
     * marker.
     */
    public void setPositionMarker(int offset) {
        Plot2DView plot = findPlotView();
        WmiMathDocumentView docView = getDocumentView();
        if (plot != null && docView != null) {
            WmiResizeDecorator marker = plot.createResizeDecorator(docView);
            marker.updateView(plot);
            docView.setPositionMarker(marker);
            docView.repaint();
        }
    }

    /**
     * Draws a text box (a drawing container child of this view) at its offset in this view, the
     * view's own origin at dx, dy.
     */
    protected void drawLabelBox(Graphics g, WmiPositionedView box, WmiRenderPath rc, Rectangle bounds, int dx, int dy) {
        WmiRenderPath path = new WmiRenderPath(getDocumentView());
        path.copyDrawingFlags(rc);
        g.translate(dx, dy);
        box.draw(g, path, bounds);
        g.translate(-dx, -dy);
    }

    protected WmiResizeDecorator createResizeDecorator(WmiMathDocumentView docView) {
        return new WmiNonStretchyResizeDecorator(docView);
    }

    /**
     * The plot keeps no marker: its decorator has no hotspot, so no band along its edges is kept
     * from its canvas (getChildView), which takes every press.
     */
    public void setMarker(WmiResizeDecorator toSet) {
    }

    /**
     * The children draw the plot.
     */
    protected void drawContents(Graphics g, int width, int height) {
    }

    protected int getContentsVisibleHeight() {
        return height;
    }

    protected int getContentsVisibleWidth() {
        return width;
    }

    /**
     * The user does not resize a plot.
     */
    public void resizeModel(int width, int height, boolean shouldUpdateHeight) {
    }

    /**
     * A plot keeps its size: its canvas is not narrowed to the width of a table cell.
     */
    protected boolean applySizeConstraint(boolean maintainAR) {
        return false;
    }

    /**
     * A selected plot is washed once, over the whole plot; the views it is made of are not.
     */
    protected boolean shouldDrawSelectionHighlight() {
        return this == findPlotView();
    }

    public void drawRollover(Graphics2D g, WmiRenderPath rc) {
    }

    public void collectNearestComponentCandidates(Collection<NearestCandidate> candidates, Point2D pixelPoint, float bestDistance) {
    }
}
