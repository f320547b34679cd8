package com.tallezo.mathdoc.view.plot.paint;

import java.awt.Dimension;
import java.io.OutputStream;

import org.freehep.graphicsio.ps.PSGraphics2D;

/**
 * The PostScript graphics a plot is exported through.
 */
public class PlotPSGraphics2D extends PSGraphics2D {

    public PlotPSGraphics2D(OutputStream output, Dimension size) {
        super(output, size);
    }
}
