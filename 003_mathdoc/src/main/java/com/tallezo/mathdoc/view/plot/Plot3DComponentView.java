package com.tallezo.mathdoc.view.plot;

import javax.media.opengl.GL;

/**
 * A view drawn by OpenGL inside a 3-D plot canvas.
 */
public interface Plot3DComponentView extends PlotView {

    /**
     * How the canvas orders the view when it draws: opaque views first, then lines, billboards
     * (labels), semi-transparent views and axes.
     */
    public static enum TransparencyType {
        OPAQUE, LINE, BILLBOARD, SEMITRANSPARENT, AXIS
    }

    /**
     * Draws the view; toScreen is the size of a pixel in GL units, modelChanged tells that the
     * data must be sent again.
     */
    public void display(GL gl, float toScreen, boolean modelChanged);

    public TransparencyType getTransparencyType();

    /**
     * Whether the canvas clips the view to the plot's extents.
     */
    public boolean useClipping();
}
