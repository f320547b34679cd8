package com.tallezo.plot.model;

import com.tallezo.client.dag.Dag;

/**
 * A node of the plot data tree that stands for a structure of the plot's DAG.
 */
public class PlotDataNode extends PlotNode {

    private Dag dag;

    public PlotDataNode(Dag dag) {
        this.dag = dag;
    }

    public Dag getDag() {
        return dag;
    }

    public void setDag(Dag dag) {
        this.dag = dag;
    }
}
