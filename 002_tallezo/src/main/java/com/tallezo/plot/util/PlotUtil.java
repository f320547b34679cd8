package com.tallezo.plot.util;

import com.tallezo.plot.PlotManager;

import java.awt.Cursor;

/**
 * Helpers of the plot package.
 */
public class PlotUtil {

    /**
     * The cursor over a plot: a hand for a 3-D plot (dragging rotates it), a crosshair for a 2-D
     * plot (the point probe).
     */
    public static Cursor getCursor(PlotManager manager) {
        if (manager == null) {
            return Cursor.getDefaultCursor();
        }
        return Cursor.getPredefinedCursor(manager.getDimension() == 3 ? Cursor.HAND_CURSOR : Cursor.CROSSHAIR_CURSOR);
    }
}
