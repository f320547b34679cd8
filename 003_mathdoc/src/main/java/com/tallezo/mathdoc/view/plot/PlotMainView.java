/*
 * Serves as the top container of a plot: it finds its first canvas child and forwards all six
 * mouse event kinds to it. It also listens for text-drawing edits, turning image caching off when
 * one starts and relaying out and repainting the document when one ends. The current animation
 * frame number comes from the model, and the static rollover and antialiasing flags are shared by
 * every instance.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.PlotMainModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiContainerView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

import java.awt.event.MouseEvent;

/**
 * The top view of a plot: it holds the plot's canvas and passes mouse events on to it.
 */
public abstract class PlotMainView extends AbstractPlotContainerView
    implements WmiContainerView, G2DDrawingContainerView.ActiveEditListener {

    /**
     * Static, so this one value applies to every plot main view.
     */
    private static boolean rolloverHighlightingEnabled = true;

    /**
     * Per-view flag, changed only through enableImageCaching.
     */
    private boolean imageCaching = false;
    private static boolean antialiasing = true;

    public PlotMainView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public PlotMainView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    public static boolean isRolloverHighlightingEnabled() {
        return rolloverHighlightingEnabled;
    }

    public boolean isSelectable() {
        return true;
    }

    /**
     * The canvas child of the plot, or null.
     */
    public PlotCanvasView getPlotCanvas() {
        // Returns the first canvas in child order; any later canvas child is ignored.
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof PlotCanvasView) {
                return (PlotCanvasView) child;
            }
        }
        return null;
    }

    /**
     * The animation frame shown: 1 to the frame count for an animation, 0 otherwise (static
     * frames have the number 0 and are always drawn).
     */
    public int getCurrentFrameNumber() {
        PlotMainModel model = (PlotMainModel) getModel();
        // Example: an animation whose model frame number is 2 shows frame 3; a non-animation or a
        // null model gives 0.
        return model != null && model.isAnimation() ? model.getFrameNumber() + 1 : 0;
    }

    public int getFrameCount() {
        PlotMainModel model = (PlotMainModel) getModel();
        try {
            // A refused read is reported as zero frames, the same as a null model.
            return model != null ? model.getFrameCount() : 0;
        } catch (WmiNoReadAccessException e) {
            return 0;
        }
    }

    public void enableImageCaching(boolean enable) {
        imageCaching = enable;
    }

    public static boolean isAntialiasingOn() {
        return antialiasing;
    }

    /**
     * Lays the plot out again and repaints its document now.
     */
    public void forceImmediateRepaint() {
        // Layout is invalidated before the repaint, so that paint lays the plot out again.
        invalidate(LAYOUT_VALIDITY);
        WmiMathDocumentView docView = getDocumentView();
        if (docView != null) {
            docView.repaint();
        }
    }

    public void onActivate(G2DDrawingContainerView view) {
        // Caching stays off after the edit ends; onDeactivate only relays out and repaints.
        enableImageCaching(false);
    }

    public void onDeactivate(G2DDrawingContainerView view) {
        forceImmediateRepaint();
    }

    //
    // WmiContainerView: mouse events go to the canvas
    //
    public void onMouseClicked(MouseEvent e) {
        PlotCanvasView canvas = getPlotCanvas();
        // A null canvas, or one that is not a WmiContainerView, drops the event; all six handlers
        // below follow the same rule.
        if (canvas instanceof WmiContainerView) {
            ((WmiContainerView) canvas).onMouseClicked(e);
        }
    }

    public void onMouseDragged(MouseEvent e) {
        PlotCanvasView canvas = getPlotCanvas();
        if (canvas instanceof WmiContainerView) {
            ((WmiContainerView) canvas).onMouseDragged(e);
        }
    }

    public void onMouseExited(MouseEvent e) {
        PlotCanvasView canvas = getPlotCanvas();
        if (canvas instanceof WmiContainerView) {
            ((WmiContainerView) canvas).onMouseExited(e);
        }
    }

    public void onMouseMoved(MouseEvent e) {
        PlotCanvasView canvas = getPlotCanvas();
        if (canvas instanceof WmiContainerView) {
            ((WmiContainerView) canvas).onMouseMoved(e);
        }
    }

    public void onMousePressed(MouseEvent e) {
        PlotCanvasView canvas = getPlotCanvas();
        if (canvas instanceof WmiContainerView) {
            ((WmiContainerView) canvas).onMousePressed(e);
        }
    }

    public void onMouseReleased(MouseEvent e) {
        PlotCanvasView canvas = getPlotCanvas();
        if (canvas instanceof WmiContainerView) {
            ((WmiContainerView) canvas).onMouseReleased(e);
        }
    }

    /**
     * Focus changes have no effect on this view.
     */
    public void setFocus(boolean hasFocus) {
    }
}
