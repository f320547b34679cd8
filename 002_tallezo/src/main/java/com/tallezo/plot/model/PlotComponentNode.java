package com.tallezo.plot.model;

import com.tallezo.client.MapleNumbers;
import com.tallezo.client.dag.Dag;
import com.tallezo.plot.PlotManager;
import com.tallezo.plot.view.OVPlotView;

/**
 * A component of a plot (CURVES, POINTS, POLYGONS, MESH, ...) in the plot data tree.
 */
public class PlotComponentNode extends PlotDataNode {

    private final PlotManager manager;
    private final Dag equation;

    public PlotComponentNode(PlotManager manager, Dag dag, Dag equation) {
        super(dag);
        this.manager = manager;
        this.equation = equation;
    }

    public PlotManager getPlotManager() {
        return manager;
    }

    /**
     * The expression the component was plotted from (a smartplot), or null.
     */
    public Dag getEquation() {
        return equation;
    }

    public boolean is2D() {
        return manager.getDimension() == 2;
    }

    /**
     * The component as a sequence holding a copy of its structure; the arguments are the DAG
     * type of the sequence's name entries and the range of animation frames (-1: all) and are
     * kept for callers that give them.
     */
    public Dag toDag(int nameType, int firstFrame, int lastFrame) {
        return Dag.createDag(MapleNumbers.EXPSEQ_CASE, new Dag[] {getDag().copy()}, null, false);
    }

    /**
     * Makes the view draw this component again.
     */
    public void createView(OVPlotView view) {
        if (view != null) {
            view.getComponent().repaint();
        }
    }
}
