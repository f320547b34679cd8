package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;

/**
 * The plot point under the mouse while the point probe runs.
 */
public class PointProbeOption extends PlotOption {

    private final double[] point;

    public PointProbeOption(double[] point) {
        this.point = point;
    }

    public AttributeKeyEnum getKey() {
        return AttributeKeyEnum.POINT_PROBE;
    }

    public double[] get() {
        return point;
    }

    public boolean isUndoable() {
        return false;
    }
}
