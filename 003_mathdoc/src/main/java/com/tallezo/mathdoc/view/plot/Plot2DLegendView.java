package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendEntryModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Draws the legend of a 2-D plot in the upper right corner of the data area: one line for
 * each entry, a sample of the component's colour and its label.
 */
public class Plot2DLegendView extends AbstractPlotView {

    public static final int SAMPLE_LENGTH = 20;

    public Plot2DLegendView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        try {
            Plot2DLegendModel legend = (Plot2DLegendModel) getModel();
            PlotAttributeSet attributes = (PlotAttributeSet) legend.getAttributesForRead();
            Plot2DViewView view = (Plot2DViewView) getParentView();
            if (!attributes.getLegendVisibility() || view == null || legend.getChildCount() == 0) {
                return;
            }
            FontMetrics metrics = g.getFontMetrics();
            int lines = legend.getChildCount();
            int textWidth = 0;
            String[] labels = new String[lines];
            for (int i = 0; i < lines; i++) {
                Plot2DLegendEntryModel entry = (Plot2DLegendEntryModel) legend.getChild(i);
                labels[i] = legend.getDefaultLegendLabelForModel(entry.getEntry());
                textWidth = Math.max(textWidth, metrics.stringWidth(labels[i]));
            }
            int lineHeight = metrics.getHeight();
            int boxWidth = SAMPLE_LENGTH + 12 + textWidth;
            int boxHeight = lines * lineHeight + 6;
            Rectangle2D area = view.getPixelRangeBounds();
            int x = (int) area.getMaxX() - boxWidth - 4 + (rc.getHorizontalOffset() + rc.getHorizontalShift());
            int y = (int) area.getMinY() + 4 + (rc.getVerticalOffset() + rc.getVerticalShift());
            Color old = g.getColor();
            g.setColor(Color.WHITE);
            g.fillRect(x, y, boxWidth, boxHeight);
            g.setColor(Color.BLACK);
            g.drawRect(x, y, boxWidth, boxHeight);
            for (int i = 0; i < lines; i++) {
                Plot2DLegendEntryModel entry = (Plot2DLegendEntryModel) legend.getChild(i);
                int color = ((PlotAttributeSet) entry.getEntry().getAttributesForRead()).getColor();
                int lineY = y + 3 + i * lineHeight + lineHeight / 2;
                g.setColor(new Color(color));
                g.drawLine(x + 4, lineY, x + 4 + SAMPLE_LENGTH, lineY);
                g.setColor(Color.BLACK);
                g.drawString(labels[i], x + 8 + SAMPLE_LENGTH, y + 3 + i * lineHeight + metrics.getAscent());
            }
            g.setColor(old);
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }
}
