package com.tallezo.plot.model.option;

import com.tallezo.plot.AttributeKeyEnum;

/**
 * The orientation of a 3-D plot: the angles theta and phi (degrees) it is seen from.
 */
public class OrientationOption extends PlotOption {

    private final float theta;
    private final float phi;

    public OrientationOption(float theta, float phi) {
        this.theta = theta;
        this.phi = phi;
    }

    public AttributeKeyEnum getKey() {
        return AttributeKeyEnum.ORIENTATION;
    }

    public float getTheta() {
        return theta;
    }

    public float getPhi() {
        return phi;
    }

    public boolean canCoalesce() {
        return true;
    }
}
