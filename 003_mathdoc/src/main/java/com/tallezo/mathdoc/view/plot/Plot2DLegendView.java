package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.Plot2DLegendEntryModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Draws the legend of a 2-D plot inside the data area, at the edge its legend position names
 * (the upper right corner by default): one line for each entry, a sample of the component in
 * its colour (a line in its line style; the symbol of points, the fill of polygons) and its label.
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
            Graphics2D g2 = (Graphics2D) g;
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
            int position = attributes.getLegendPosition();
            int x = (int) area.getMaxX() - boxWidth - 4;
            int y = (int) area.getMinY() + 4;
            if (position == PlotAttributeSet.LEGEND_POSITION_TOP || position == PlotAttributeSet.LEGEND_POSITION_BOTTOM) {
                x = (int) area.getCenterX() - boxWidth / 2;
            } else if (position == PlotAttributeSet.LEGEND_POSITION_LEFT) {
                x = (int) area.getMinX() + 4;
            }
            if (position == PlotAttributeSet.LEGEND_POSITION_BOTTOM) {
                y = (int) area.getMaxY() - boxHeight - 4;
            } else if (position == PlotAttributeSet.LEGEND_POSITION_LEFT || position == PlotAttributeSet.LEGEND_POSITION_RIGHT) {
                y = (int) area.getCenterY() - boxHeight / 2;
            }
            x += rc.getHorizontalOffset() + rc.getHorizontalShift();
            y += rc.getVerticalOffset() + rc.getVerticalShift();
            Color old = g.getColor();
            Stroke oldStroke = g2.getStroke();
            g2.setStroke(new BasicStroke());
            g.setColor(Color.WHITE);
            g.fillRect(x, y, boxWidth, boxHeight);
            g.setColor(Color.BLACK);
            g.drawRect(x, y, boxWidth, boxHeight);
            for (int i = 0; i < lines; i++) {
                Plot2DLegendEntryModel entry = (Plot2DLegendEntryModel) legend.getChild(i);
                PlotAttributeSet entryAttributes = (PlotAttributeSet) entry.getEntry().getAttributesForRead();
                int lineY = y + 3 + i * lineHeight + lineHeight / 2;
                g.setColor(new Color(entryAttributes.getColor()));
                g2.setStroke(PlotRenderState.createStroke(entryAttributes.getLinethickness(), entryAttributes.getLinestyle()));
                if (entry.getEntry().getTag() == PlotModelTag.PLOT_2D_POINTS) {
                    // the symbol the points are drawn with
                    SymbolSpriteFactory.createSprite(getDocumentView(),
                        GfxAttributeKeys.SymbolType.values()[GfxAttributeKeys.SYMBOL_KEY.getIntValue(entryAttributes)],
                        GfxAttributeKeys.SYMBOLSIZE_KEY.getIntValue(entryAttributes), new Color(entryAttributes.getColor()))
                        .draw(x + 4 + SAMPLE_LENGTH / 2, lineY, g2, rc);
                } else if (entry.getEntry().getTag() == PlotModelTag.PLOT_2D_POLYGONS) {
                    g.fillRect(x + 4, lineY - lineHeight / 2 + 2, SAMPLE_LENGTH, lineHeight - 4);
                } else {
                    g.drawLine(x + 4, lineY, x + 4 + SAMPLE_LENGTH, lineY);
                }
                g2.setStroke(new BasicStroke());
                g.setColor(Color.BLACK);
                g.drawString(labels[i], x + 8 + SAMPLE_LENGTH, y + 3 + i * lineHeight + metrics.getAscent());
            }
            g.setColor(old);
            g2.setStroke(oldStroke);
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }
}
