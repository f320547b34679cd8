/*
 * Checks the mapping Plot2DViewView keeps between data ranges and a pixel rectangle. A view built
 * with null arguments gets its range and pixel area either directly or from layout limits.
 * Converted points and the ranges derived from drags are then compared with worked numbers. Pixel
 * y grows downward, so the bottom of the data range lands on the bottom edge of the pixel area.
 */
package com.tallezo.mathdoc.view.plot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The transform between a 2-D plot's data and its pixels.
 */
class Plot2DViewViewTest {

    /**
     * The range array is ordered xmin, xmax, ymin, ymax, as the conversions below show.
     */
    private static Plot2DViewView mapped() {
        Plot2DViewView view = new Plot2DViewView(null, null);
        // x from -2 to 2 and y from 0 to 4 onto 400 x 200 pixels at (50, 10)
        view.setMapping(new double[] {-2, 2, 0, 4}, new Rectangle2D.Double(50, 10, 400, 200));
        return view;
    }

    @Test
    void dataMapsOntoThePixelAreaWithYUpwards() {
        Plot2DViewView view = mapped();
        Point2D corner = view.convertCartesianToPixels(-2, 0);
        assertEquals(50, corner.getX(), 1e-9);
        // y = 0 is the bottom of the range, so it maps to the lower edge at 10 + 200 = 210.
        assertEquals(210, corner.getY(), 1e-9);
        Point2D top = view.convertCartesianToPixels(2, 4);
        assertEquals(450, top.getX(), 1e-9);
        assertEquals(10, top.getY(), 1e-9);
        // Converting to pixels and back returns the same data point.
        Point2D back = view.convertPixelsToCoordinates(view.convertCartesianToPixels(0.5, 3));
        assertEquals(0.5, back.getX(), 1e-9);
        assertEquals(3, back.getY(), 1e-9);
    }

    @Test
    void paddingOfTheLayoutShrinksTheDataArea() {
        Plot2DViewView view = new Plot2DViewView(null, null);
        view.setPixelExtents(0, 400, 0, 300);
        List<PlotLayoutLimitEnumeration.LayoutLimitData> limits = new ArrayList<PlotLayoutLimitEnumeration.LayoutLimitData>();
        limits.add(new PlotLayoutLimitEnumeration.LayoutLimitData(new double[] {0, 1, 0, 1}, 15, 30, 45, 15, 0));
        limits.add(new PlotLayoutLimitEnumeration.LayoutLimitData(new double[] {-1, 0.5, 0, 2}, 0, 0, 10, 20, 0));
        view.adjustPixelExtents(limits);
        // Taking the larger of the two values in each padding slot gives 15, 30, 45 and 20. From
        // 400 x 300 that leaves 400 - 45 - 20 = 335 by 300 - 15 - 30 = 255, starting at (45,15).
        assertEquals(new Rectangle2D.Double(45, 15, 335, 255), view.getPixelRangeBounds());
        // the union of the ranges is shown
        assertEquals(45, view.convertCartesianToPixels(-1, 0).getX(), 1e-9);
        assertEquals(15, view.convertCartesianToPixels(1, 2).getY(), 1e-9);
    }

    @Test
    void draggingMovesAndScalesTheRange() {
        Plot2DViewView view = mapped();
        // 100 pixels right is 1 unit of x; 50 pixels down is 1 unit of y
        assertArrayEquals(new double[] {-3, 1, 1, 5}, view.calculateTranslationExtents(new Point(100, 50)), 1e-9);
        double[] zoomed = view.calculateScalingExtents(new Point(10, 0));
        assertEquals(0, zoomed[0] + zoomed[1], 1e-9);
        // A drag of 10 pixels to the right scales the width by 1.01^-10, about 4 to 3.62, and
        // keeps the centre at 0.
        assertEquals(4 * Math.pow(1.01, -10), zoomed[1] - zoomed[0], 1e-9);
    }
}
