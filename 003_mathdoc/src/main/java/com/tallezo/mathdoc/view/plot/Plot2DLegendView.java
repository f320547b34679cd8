package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.Plot2DLegendEntryModel;
import com.tallezo.mathdoc.model.plot.Plot2DLegendModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

/**
 * Draws the legend of a 2-D plot inside the data area, at the edge its legend position names
 * (the upper right corner by default): one line for each entry, a sample of the component in
 * its colour (a line in its line style; the symbol of points, the fill of polygons not drawn as lines) and its label,
 * the text box of the entry (a drawing container, edited in place).
 */
public class Plot2DLegendView extends AbstractPlotView {

    public static final int SAMPLE_LENGTH = 20;

    public Plot2DLegendView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    /** The legend's frame in this view, set by layoutView; null while the legend is hidden. */
    private Rectangle frame;

    /**
     * The views of the entries' text boxes, in entry order (an entry without one gives null).
     */
    private WmiPositionedView[] getLabelViews() {
        WmiPositionedView[] boxes = new WmiPositionedView[getChildCount()];
        for (int i = 0; i < boxes.length; i++) {
            if (getChild(i) instanceof WmiCompositeView && ((WmiCompositeView) getChild(i)).getChildCount() > 0
                    && ((WmiCompositeView) getChild(i)).getChild(0) instanceof G2DDrawingContainerView) {
                boxes[i] = (WmiPositionedView) ((WmiCompositeView) getChild(i)).getChild(0);
            }
        }
        return boxes;
    }

    /**
     * The text box of the entry at the point (in this view), or null.
     */
    public G2DDrawingContainerView findLabelView(Point point) {
        if (frame != null) {
            for (WmiPositionedView box : getLabelViews()) {
                if (box != null && box.getBounds().contains(point)) {
                    return (G2DDrawingContainerView) box;
                }
            }
        }
        return null;
    }

    /**
     * The plot is drawn in pixels whatever the document's zoom, the entries at their own size.
     */
    public int getZoomFactor() {
        return 100;
    }

    /**
     * Lays out the entries' text boxes and places them in the legend's frame, each right of its sample.
     */
    public void layoutView() throws WmiNoReadAccessException {
        frame = null;
        Plot2DLegendModel legend = (Plot2DLegendModel) getModel();
        PlotAttributeSet attributes = (PlotAttributeSet) legend.getAttributesForRead();
        Plot2DViewView view = (Plot2DViewView) getParentView();
        WmiPositionedView[] boxes = getLabelViews();
        int textWidth = 0;
        int lineHeight = 0;
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] != null) {
                boxes[i].layoutView();
                // the entry's view is valid again, so an edit of its box invalidates the legend
                ((WmiPositionedView) getChild(i)).layoutView();
                textWidth = Math.max(textWidth, boxes[i].getWidth());
                lineHeight = Math.max(lineHeight, boxes[i].getHeight());
            }
        }
        if (attributes.getLegendVisibility() && view != null && view.getPixelRangeBounds() != null && boxes.length > 0) {
            int lines = boxes.length;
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
            frame = new Rectangle(x, y, boxWidth, boxHeight);
            for (int i = 0; i < lines; i++) {
                if (boxes[i] != null) {
                    boxes[i].setHorizontalOffset(x + 8 + SAMPLE_LENGTH);
                    boxes[i].setVerticalOffset(y + 3 + i * lineHeight);
                }
            }
        }
        markValid(LAYOUT_VALIDITY);
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        try {
            Plot2DLegendModel legend = (Plot2DLegendModel) getModel();
            if (frame == null || legend.getChildCount() != getChildCount()) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            WmiPositionedView[] boxes = getLabelViews();
            int lines = boxes.length;
            int lineHeight = (frame.height - 6) / lines;
            int dx = rc.getHorizontalOffset() + rc.getHorizontalShift();
            int dy = rc.getVerticalOffset() + rc.getVerticalShift();
            int x = frame.x + dx;
            int y = frame.y + dy;
            int boxWidth = frame.width;
            int boxHeight = frame.height;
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
                // the component's colour with the alpha of its transparency, as the curves view draws it
                Color color = Plot2DCurvesView.transparent(new Color(entryAttributes.getColor()), entryAttributes);
                g.setColor(color);
                if (entry.getEntry().getTag() == PlotModelTag.PLOT_2D_POINTS || entryAttributes.getPlotstyle() == 4) {
                    // the symbol the points (or a curve of style point) are drawn with
                    SymbolSpriteFactory.createSprite(getDocumentView(),
                        GfxAttributeKeys.SymbolType.values()[GfxAttributeKeys.SYMBOL_KEY.getIntValue(entryAttributes)],
                        GfxAttributeKeys.SYMBOLSIZE_KEY.getIntValue(entryAttributes), color)
                        .draw(x + 4 + SAMPLE_LENGTH / 2, lineY, g2, rc);
                } else if (entry.getEntry().getTag() == PlotModelTag.PLOT_2D_POLYGONS && entryAttributes.getPlotstyle() != 1) {
                    g.fillRect(x + 4, lineY - lineHeight / 2 + 2, SAMPLE_LENGTH, lineHeight - 4);
                } else {
                    g2.setStroke(PlotRenderState.createStroke(entryAttributes.getLinethickness(), entryAttributes.getLinestyle()));
                    g.drawLine(x + 4, lineY, x + 4 + SAMPLE_LENGTH, lineY);
                }
                g2.setStroke(new BasicStroke());
                g.setColor(Color.BLACK);
                if (boxes[i] != null) {
                    // the entry's text box draws at its offset in this view
                    drawLabelBox(g2, boxes[i], rc, bounds, dx, dy);
                }
            }
            g.setColor(old);
            g2.setStroke(oldStroke);
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }
}
