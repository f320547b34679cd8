package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;

/**
 * The ranges {min, max} of the axes of a plot.
 */
public class AxesRangeOption extends PlotOption {

    private final double[] ranges;

    public AxesRangeOption(double[] ranges) {
        this.ranges = ranges;
    }

    public AttributeKeyEnum getKey() {
        return AttributeKeyEnum.AXES_RANGE;
    }

    public double[] get() {
        return ranges;
    }
}
