package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;

import java.text.DecimalFormat;

/**
 * An axis of a 2-D plot view: its label (a drawing container holding its text) and its tickmarks. Tickmarks are placed at "nice"
 * values (1, 2 or 5 times a power of ten) across the view's range, about ticknumber of them,
 * or, when a tick spacing is given, at offset + k * spacing * multiplier; a tick number of
 * NO_TICKMARKS without a spacing turns them off. A logarithmic axis of a positive range chooses
 * powers of ten, or the linear ticks when the range holds fewer than two of them.
 */
public class Plot2DAxisModel extends AbstractPlotModel implements Plot2DAxisModelInterface {

    /** Tick number value that turns the tickmarks off. */
    public static final int NO_TICKMARKS = -3;
    /** The number of tickmarks aimed at when the axis chooses. */
    public static final int DEFAULT_TICK_COUNT = 6;

    private static final String TICKS = "tickmarks";

    private final PlotCoordinate axis;

    public Plot2DAxisModel(WmiMathDocumentModel doc, PlotCoordinate axis) {
        super(doc);
        this.axis = axis;
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_AXIS;
    }

    protected WmiAttributeSet createCompatibleAttributeSet() {
        return new PlotAxisAttributeSet();
    }

    public PlotCoordinate getAxis() {
        return axis;
    }

    /**
     * Sets the label text in a new label box; null removes the label.
     */
    public void setAxisLabel(String text) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        G2DDrawingContainerModel box = getLabelBox();
        if (box != null) {
            try {
                removeChild(box);
            } catch (WmiModelIndexOutOfBoundsException e) {
                WmiErrorLog.log(e);
            }
        }
        if (text != null) {
            appendChild(createLabelBox(getDocument(), text, "SansSerif", 12));
        }
    }

    /**
     * The tickmark positions last calculated by updateTickmarks (empty before that).
     */
    public double[] getTickmarks() throws WmiNoReadAccessException {
        double[] ticks = (double[]) getAttributesForRead().getAttribute(TICKS);
        return ticks != null ? ticks : new double[0];
    }

    /**
     * Places the tickmarks for the range min..max following the axis attributes.
     */
    public void updateTickmarks(double min, double max) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        PlotAxisAttributeSet attributes = (PlotAxisAttributeSet) getAttributesForRead();
        double[] ticks;
        int tickNumber = attributes.getTickNumber();
        double spacing;
        double offset;
        try {
            spacing = Math.abs(Double.parseDouble(attributes.getTickspacing())) * attributes.getTickspacingmultiplier();
            offset = Double.parseDouble(attributes.getTickfixed());
        } catch (NumberFormatException e) {
            spacing = 0;
            offset = 0;
        }
        if (spacing > 0) {
            ticks = calculateTickmarks(min, max, spacing, offset);
        } else if (tickNumber == NO_TICKMARKS) {
            ticks = new double[0];
        } else if ((axis == PlotCoordinate.X_COORDINATE ? attributes.isXLogAxis() : attributes.isYLogAxis()) && min > 0) {
            // powers of ten, a whole number of decades apart (a range through 0 stays linear); a range holding
            // fewer than two of them gets the linear ticks, drawn at their log positions
            ticks = calculateTickmarks(Math.log10(min), Math.log10(max),
                Math.max(1, niceStep(Math.log10(max / min) / (tickNumber > 0 ? tickNumber : DEFAULT_TICK_COUNT))), 0);
            for (int i = 0; i < ticks.length; i++) {
                ticks[i] = Math.pow(10, ticks[i]);
            }
            if (ticks.length < 2) {
                ticks = calculateTickmarks(min, max, tickNumber > 0 ? tickNumber : DEFAULT_TICK_COUNT);
            }
        } else {
            ticks = calculateTickmarks(min, max, tickNumber > 0 ? tickNumber : DEFAULT_TICK_COUNT);
        }
        addAttribute(TICKS, ticks);
    }

    /**
     * Tickmarks at a nice spacing so that about count of them fall in min..max.
     */
    public static double[] calculateTickmarks(double min, double max, int count) {
        if (!(max > min) || count < 1) {
            return new double[0];
        }
        return calculateTickmarks(min, max, niceStep((max - min) / count), 0);
    }

    /**
     * Tickmarks at offset + k * step that fall in min..max.
     */
    public static double[] calculateTickmarks(double min, double max, double step, double offset) {
        if (!(max >= min) || !(step > 0)) {
            return new double[0];
        }
        long first = (long) Math.ceil((min - offset) / step - 1e-9);
        long last = (long) Math.floor((max - offset) / step + 1e-9);
        int n = (int) Math.max(0, Math.min(1000, last - first + 1));
        double[] ticks = new double[n];
        for (int i = 0; i < n; i++) {
            double value = offset + (first + i) * step;
            // clean the rounding error of the multiplication
            ticks[i] = Math.abs(value) < step * 1e-9 ? 0 : Double.parseDouble(String.format(java.util.Locale.ROOT, "%.12g", value));
        }
        return ticks;
    }

    /**
     * The smallest of 1, 2, 5 or 10 times a power of ten that is at least rough.
     */
    public static double niceStep(double rough) {
        double power = Math.pow(10, Math.floor(Math.log10(rough)));
        double fraction = rough / power;
        double nice;
        if (fraction <= 1) {
            nice = 1;
        } else if (fraction <= 2) {
            nice = 2;
        } else if (fraction <= 5) {
            nice = 5;
        } else {
            nice = 10;
        }
        return nice * power;
    }

    /**
     * A format that shows values of the range min..max with enough digits to tell the ends apart
     * and to show a positive min (the least tick of a logarithmic axis, 0.01 of 0.01..100);
     * scientific when the values are very large or very small (or always, when scientific is set).
     */
    public static DecimalFormat getLogFormat(double min, double max, boolean scientific) {
        double magnitude = Math.max(Math.abs(min), Math.abs(max));
        double span = Math.abs(max - min);
        if (scientific || (magnitude != 0 && (magnitude >= 1e6 || magnitude < 1e-4))) {
            return new DecimalFormat("0.####E0");
        }
        int digits = span > 0 ? Math.max(0, (int) Math.ceil(-Math.log10(min > 0 ? Math.min(span, min) : span)) + 2) : 2;
        StringBuilder pattern = new StringBuilder("0");
        if (digits > 0) {
            pattern.append('.');
            for (int i = 0; i < digits; i++) {
                pattern.append('#');
            }
        }
        return new DecimalFormat(pattern.toString());
    }
}
