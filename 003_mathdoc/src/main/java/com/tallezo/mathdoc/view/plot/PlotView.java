package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.Collection;

/**
 * A view of a node of a plot tree.
 */
public interface PlotView extends WmiPositionedView {

    /**
     * A component near a point: how far it is (pixels), whether it is point-like (dimension 0)
     * or line-like (1), and its size.
     */
    public static class NearestCandidate {
        public PlotView view;
        public float distance;
        public int dimension;
        public float size;

        public NearestCandidate(PlotView view, float distance, int dimension, float size) {
            this.view = view;
            this.distance = distance;
            this.dimension = dimension;
            this.size = size;
        }
    }

    /**
     * The 2-D plot view at the top of the tree this view belongs to, or null.
     */
    public Plot2DView findPlotView();

    /**
     * Whether the view can be selected on its own.
     */
    public boolean isSelectable();

    /**
     * Draws the highlight shown while the mouse is over the view.
     */
    public void drawRollover(Graphics2D g, WmiRenderPath rc);

    /**
     * Adds the components of this view within bestDistance pixels of pixelPoint.
     */
    public void collectNearestComponentCandidates(Collection<NearestCandidate> candidates, Point2D pixelPoint, float bestDistance);
}
