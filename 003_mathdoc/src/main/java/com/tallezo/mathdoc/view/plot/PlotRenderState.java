package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.plot.PlotAttributeSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;
import java.util.Arrays;

/**
 * The colour and stroke a plot view draws with, taken from its attributes; setGraphics puts them
 * on a graphics context and restoreGraphics puts the previous ones back.
 */
public class PlotRenderState {

    private Paint paint = Color.BLACK;
    private Stroke stroke = new BasicStroke(1f);
    private Paint savedPaint;
    private Stroke savedStroke;

    /**
     * Takes the colour, line thickness and line style of the attributes.
     */
    public void setFromAttributes(PlotAttributeSet attributes) {
        if (attributes != null) {
            paint = new Color(attributes.getColor());
            stroke = createStroke(attributes.getLinethickness(), attributes.getLinestyle());
        }
    }

    /**
     * The stroke of a line thickness and style: the dashes are those of the style's stipple
     * pattern in 3-D plots.
     */
    public static Stroke createStroke(int thickness, int linestyle) {
        float width = Math.max(1f, thickness);
        AbstractPlot3DComponentView.StipplePattern stipple = AbstractPlot3DComponentView.createStipplePattern(linestyle, thickness);
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, getDashes(stipple), 0f);
    }

    /**
     * The dash lengths of a stipple pattern (16 bits, the lowest first, each multiplier pixels
     * long), beginning with a whole drawn run; null for a solid pattern.
     */
    static float[] getDashes(AbstractPlot3DComponentView.StipplePattern stipple) {
        int bits = stipple.pattern & 0xFFFF;
        if (bits == 0xFFFF || bits == 0) {
            return null;
        }
        int start = 0;
        while ((bits >> start & 1) == 0 || (bits >> (start + 15) % 16 & 1) != 0) {
            start++;
        }
        float[] dashes = new float[16];
        int n = 0;
        for (int i = 0; i < 16; i++) {
            if (i > 0 && (bits >> (start + i) % 16 & 1) != (bits >> (start + i - 1) % 16 & 1)) {
                n++;
            }
            dashes[n] += stipple.multiplier;
        }
        return Arrays.copyOf(dashes, n + 1);
    }

    public void overridePaint(Paint paint) {
        if (paint != null) {
            this.paint = paint;
        }
    }

    public Paint getPaint() {
        return paint;
    }

    public Stroke getStroke() {
        return stroke;
    }

    public void setGraphics(Graphics2D g) {
        savedPaint = g.getPaint();
        savedStroke = g.getStroke();
        g.setPaint(paint);
        g.setStroke(stroke);
    }

    public void restoreGraphics(Graphics2D g) {
        if (savedPaint != null) {
            g.setPaint(savedPaint);
        }
        if (savedStroke != null) {
            g.setStroke(savedStroke);
        }
    }
}
