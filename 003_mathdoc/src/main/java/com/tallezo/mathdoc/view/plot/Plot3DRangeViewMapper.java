package com.tallezo.mathdoc.view.plot;

/**
 * Maps the coordinate range of a 3-D plot onto GL space: the longest side of the range becomes
 * the cube -VIEW_RANGE..VIEW_RANGE.
 */
public class Plot3DRangeViewMapper {

    public static final double VIEW_RANGE = 1.0;
}
