/*
 * The tests check tickmark placement two ways. The static calculateTickmarks takes either a count
 * or a spacing and an offset, and niceStep rounds a raw step up. The last test goes through an
 * axis model instead: updateTickmarks reads the axis's tick attributes and picks spacing, count or
 * none. That model needs its document write-locked for the whole test.
 */
package com.tallezo.mathdoc.model.plot;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.view.WmiMathDocumentView;

import org.junit.jupiter.api.Test;

/**
 * The rules the axes' tickmarks follow.
 */
class Plot2DAxisModelTest {

    @Test
    void tickmarksFallOnNiceValuesInsideTheRange() {
        // 4 / 6 rounds up to a step of 1
        assertArrayEquals(new double[] {-2, -1, 0, 1, 2}, Plot2DAxisModel.calculateTickmarks(-2, 2, 6), 1e-12);
        // 0.95 / 6 = 0.158 rounds up to 0.2; the ends need not be tickmarks
        assertArrayEquals(new double[] {0.2, 0.4, 0.6, 0.8, 1.0}, Plot2DAxisModel.calculateTickmarks(0.05, 1.0, 6), 1e-12);
        // The comparisons are exact: 3.1 rounds up to 5, and 0.011 rounds up to 0.02.
        assertEquals(5.0, Plot2DAxisModel.niceStep(3.1), 0);
        assertEquals(0.02, Plot2DAxisModel.niceStep(0.011), 1e-15);
    }

    @Test
    void tickmarksAreFoundWhereTheLocaleWritesADecimalComma() {
        java.util.Locale locale = java.util.Locale.getDefault();
        // The German locale writes decimals with a comma, yet the result must match the same call
        // made in the default locale.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            assertArrayEquals(new double[] {0.2, 0.4, 0.6, 0.8, 1.0}, Plot2DAxisModel.calculateTickmarks(0.05, 1.0, 6), 1e-12);
        } finally {
            // The default is restored in finally, so a failure here cannot change the locale for
            // other tests.
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    void givenSpacingStartsAtItsOffset() {
        // The ticks start at offset 0.5 and step by 3 inside 0..7; the next one, 9.5, would pass
        // the end and is dropped.
        assertArrayEquals(new double[] {0.5, 3.5, 6.5}, Plot2DAxisModel.calculateTickmarks(0, 7, 3, 0.5), 1e-12);
    }

    @Test
    void emptyOrReversedRangeHasNoTickmarks() {
        // Equal ends and reversed ends both give an empty array, not an error.
        assertEquals(0, Plot2DAxisModel.calculateTickmarks(1, 1, 6).length);
        assertEquals(0, Plot2DAxisModel.calculateTickmarks(2, 1, 6).length);
    }

    @Test
    void axisAttributesChooseBetweenSpacingCountAndNone() throws Exception {
        // The document is taken from a new view's model.
        WmiMathDocumentModel doc = (WmiMathDocumentModel) new WmiMathDocumentView().getModel();
        assertTrue(WmiModelLock.writeLock(doc, true));
        try {
            Plot2DAxisModel axis = new Plot2DAxisModel(doc, AbstractPlotModel.PlotCoordinate.X_COORDINATE);
            // With no tick attributes set, the axis gives the same ticks as the first count-based
            // case.
            axis.updateTickmarks(-2, 2);
            assertArrayEquals(new double[] {-2, -1, 0, 1, 2}, axis.getTickmarks(), 1e-12);
            // the axis dialog stores "none" (-3) with a spacing in multiples of pi: the spacing wins
            axis.addAttribute(PlotAxisAttributeSet.TICKNUMBER_KEY, Integer.valueOf(-3));
            axis.addAttribute(PlotAxisAttributeSet.TICKSPACING_KEY, Double.valueOf(0.5));
            // The spacing 0.5 times the multiplier pi gives pi/2, so 0..4 holds 0, pi/2 and pi;
            // 3pi/2, about 4.71, is past 4.
            axis.addAttribute(PlotAxisAttributeSet.TICKSPACINGMULTIPLIER_KEY, Double.valueOf(Math.PI));
            axis.updateTickmarks(0, 4);
            assertArrayEquals(new double[] {0, Math.PI / 2, Math.PI}, axis.getTickmarks(), 1e-9);
            // A zero spacing combined with the "none" count leaves the axis with no tickmarks.
            axis.addAttribute(PlotAxisAttributeSet.TICKSPACING_KEY, Double.valueOf(0));
            axis.updateTickmarks(0, 4);
            assertEquals(0, axis.getTickmarks().length);
        } finally {
            WmiModelLock.writeUnlock(doc);
        }
    }
}
