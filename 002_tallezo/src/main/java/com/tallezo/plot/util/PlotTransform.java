package com.tallezo.plot.util;

/**
 * The scaling and translation of a plot's drawing.
 */
public class PlotTransform {

    /**
     * A vector of the transform.
     */
    public static class Vector {
        private final double[] values;

        public Vector(double[] values) {
            this.values = values;
        }

        public double getValue(int index) {
            return values[index];
        }
    }

    private double scale = 1.0;
    private double[] translation = {0, 0};

    public double getScale() {
        return scale;
    }

    /**
     * Sets the scale; null keeps 1.
     */
    public void setScale(Double scale) {
        this.scale = scale != null ? scale.doubleValue() : 1.0;
    }

    public Vector getTranslation() {
        return new Vector(translation.clone());
    }

    public void setTranslation(float x, float y) {
        translation = new double[] {x, y};
    }
}
