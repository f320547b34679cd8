package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiCompositeModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel;
import com.tallezo.mathdoc.model.plot.Plot2DTextModel;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

/**
 * The title or caption of a 2-D plot, centred across the plot, or a TEXT label centred on its
 * point of the data (not drawn when the point is outside the data area).
 */
public class Plot2DTextView extends AbstractPlotContainerView {

    private static final Font FONT = new Font("Serif", Font.PLAIN, 14);

    public Plot2DTextView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot2DTextView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    /**
     * The text of the container's drawing container (of a title or caption), else its own.
     */
    public String getText() throws WmiNoReadAccessException {
        WmiModel model = getModel();
        if (model instanceof Plot2DTextModel) {
            Plot2DTextModel container = (Plot2DTextModel) model;
            if (container.getChildCount() > 0 && container.getChild(0) instanceof WmiCompositeModel) {
                return AbstractPlotModel.getText((WmiCompositeModel) container.getChild(0));
            }
            return container.getText();
        }
        return null;
    }

    /**
     * The plot is drawn in pixels whatever the document's zoom, its text at its own size.
     */
    public int getZoomFactor() {
        return 100;
    }

    /**
     * A title or caption lays its drawing container out centred across the plot.
     */
    public void layoutView() throws WmiNoReadAccessException {
        Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
        FontMetrics metrics = g.getFontMetrics(FONT);
        height = metrics.getHeight() + 6;
        g.dispose();
        if (getChildCount() > 0 && getChild(0) instanceof WmiPositionedView) {
            WmiPositionedView drawing = (WmiPositionedView) getChild(0);
            drawing.layoutView();
            drawing.setHorizontalOffset((width - drawing.getWidth()) / 2);
            drawing.setVerticalOffset(3);
            height = Math.max(height, drawing.getHeight() + 6);
        }
        markValid(LAYOUT_VALIDITY);
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        if (getChildCount() > 0 && getChild(0) instanceof WmiPositionedView) {
            // the drawing container draws at its offset in this view
            int dx = (rc.getHorizontalOffset() + rc.getHorizontalShift()) + getHorizontalOffset();
            int dy = (rc.getVerticalOffset() + rc.getVerticalShift()) + getVerticalOffset();
            drawLabelBox(g, (WmiPositionedView) getChild(0), rc, bounds, dx, dy);
            return;
        }
        try {
            String text = getText();
            double[] at = ((Plot2DTextModel) getModel()).getPosition();
            Plot2DViewView view = getParentView() instanceof Plot2DViewView ? (Plot2DViewView) getParentView() : null;
            Point2D p = at != null && view != null ? view.convertCartesianToPixels(at[0], at[1]) : null;
            if (text != null && (p == null || view.getPixelRangeBounds().contains(p))) {
                Font old = g.getFont();
                g.setFont(FONT);
                FontMetrics metrics = g.getFontMetrics();
                int x = (rc.getHorizontalOffset() + rc.getHorizontalShift()) + getHorizontalOffset() + (width - metrics.stringWidth(text)) / 2;
                int y = (rc.getVerticalOffset() + rc.getVerticalShift()) + getVerticalOffset() + 3 + metrics.getAscent();
                if (p != null) {
                    x = (rc.getHorizontalOffset() + rc.getHorizontalShift()) + (int) p.getX() - metrics.stringWidth(text) / 2;
                    y = (rc.getVerticalOffset() + rc.getVerticalShift()) + (int) p.getY() + (metrics.getAscent() - metrics.getDescent()) / 2;
                }
                g.setColor(java.awt.Color.BLACK);
                g.drawString(text, x, y);
                g.setFont(old);
            }
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }
}
