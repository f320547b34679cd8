package com.tallezo.mathdoc.view.plot.paint;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.ps.EPSGraphics2D;

/**
 * The PostScript graphics a plot is exported through: one page at the plot's size, with the
 * EPSF header and bounding box, shown by showpage at its end.
 */
public class PlotPSGraphics2D extends EPSGraphics2D {

    public PlotPSGraphics2D(OutputStream output, Dimension size) {
        super(output, size);
    }

    /**
     * The page is the plot's own size (turned for landscape), so the plot fills it unscaled.
     */
    protected Dimension getPageSize() {
        Dimension size = getSize();
        return "Portrait".equals(getProperty(ORIENTATION)) ? size : new Dimension(size.height, size.width);
    }

    public void writeHeader() throws IOException {
        UserProperties.setProperty(getProperties(), PAGE_MARGINS, new Insets(0, 0, 0, 0));
        super.writeHeader();
    }

    /**
     * Closes the page setup and shows the page before the trailer.
     */
    public void writeTrailer() throws IOException {
        os.println("end end restore showpage");
        super.writeTrailer();
    }
}
