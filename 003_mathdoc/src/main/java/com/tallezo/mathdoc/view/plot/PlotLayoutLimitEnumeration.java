package com.tallezo.mathdoc.view.plot;

/**
 * The limits that the views on a canvas ask of its layout.
 */
public class PlotLayoutLimitEnumeration {

    /**
     * A coordinate range {xmin, xmax, ymin, ymax} that must be shown, with the pixel padding it
     * needs above, below, left and right of it.
     */
    public static class LayoutLimitData {
        public final double[] range;
        public final int topPadding;
        public final int bottomPadding;
        public final int leftPadding;
        public final int rightPadding;
        public final int mode;

        public LayoutLimitData(double[] range, int topPadding, int bottomPadding, int leftPadding, int rightPadding, int mode) {
            this.range = range;
            this.topPadding = topPadding;
            this.bottomPadding = bottomPadding;
            this.leftPadding = leftPadding;
            this.rightPadding = rightPadding;
            this.mode = mode;
        }
    }
}
