package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Stroke;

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

    public static Stroke createStroke(int thickness, int linestyle) {
        float width = Math.max(1f, thickness);
        float[] dash = null;
        if (linestyle == GfxAttributeKeys.LINESTYLE_DOT_VALUE) {
            dash = new float[] {width, 2 * width};
        } else if (linestyle == GfxAttributeKeys.LINESTYLE_DASH_VALUE) {
            dash = new float[] {4 * width, 3 * width};
        }
        return new BasicStroke(width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f, dash, 0f);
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
