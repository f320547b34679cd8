package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotAxisAttributeSet;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DDrawingContainerView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

/**
 * Draws an axis of a 2-D plot: the axis line through zero (or along the edge of the data area
 * when zero is outside the range), its tickmarks with their values and its label; its gridlines
 * are drawn behind the data. The plot's axes style moves the axis to the edge (FRAME), closes
 * the box with the opposite edge too (BOX) or hides the axis (NONE).
 */
public class Plot2DAxisView extends AbstractPlotContainerView implements Plot2DAxisViewInterface {

    public static final int TICK_LENGTH = 4;

    /** The pixel position of the axis line across the other coordinate. */
    private double pixelShift = 0;

    public Plot2DAxisView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot2DAxisView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    private Plot2DViewView getViewView() {
        WmiView parent = getParentView();
        return parent instanceof Plot2DViewView ? (Plot2DViewView) parent : null;
    }

    private boolean isXAxis() {
        return ((Plot2DAxisModel) getModel()).getAxis() == PlotCoordinate.X_COORDINATE;
    }

    /**
     * The axes style of the plot; AXES_STYLE_NORMAL when none is set.
     */
    private int getAxesStyle() throws WmiNoReadAccessException {
        int style = ((PlotAttributeSet) getModel().getAttributesForRead()).getAxesStyle();
        return style == 0 ? PlotAttributeSet.AXES_STYLE_NORMAL : style;
    }

    /**
     * Places the axis line: at zero of the other coordinate, or at the lower (left) edge of the
     * data area when zero is not shown or the axes style is BOX or FRAME.
     */
    public void calculatePixelShift() throws WmiNoReadAccessException {
        Plot2DViewView view = getViewView();
        if (view != null) {
            Rectangle2D area = view.getPixelRangeBounds();
            Point2D origin = view.convertCartesianToPixels(0, 0);
            int style = getAxesStyle();
            boolean atEdge = style == PlotAttributeSet.AXES_STYLE_BOX || style == PlotAttributeSet.AXES_STYLE_FRAME;
            WmiPositionedView box = getLabelView();
            if (isXAxis()) {
                pixelShift = !atEdge && origin.getY() >= area.getMinY() && origin.getY() <= area.getMaxY() ? origin.getY() : area.getMaxY();
                if (box != null) {
                    // the label ends at the right of the data area, above the axis line
                    box.setHorizontalOffset((int) area.getMaxX() - box.getWidth());
                    box.setVerticalOffset((int) pixelShift - TICK_LENGTH - box.getHeight());
                }
            } else {
                pixelShift = !atEdge && origin.getX() >= area.getMinX() && origin.getX() <= area.getMaxX() ? origin.getX() : area.getMinX();
                if (box != null) {
                    // the label starts right of the axis line, at the top of the data area
                    box.setHorizontalOffset((int) pixelShift + TICK_LENGTH);
                    box.setVerticalOffset((int) area.getMinY());
                }
            }
        }
    }

    /**
     * The view of the axis label's drawing container, or null when the axis has no label.
     */
    private WmiPositionedView getLabelView() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof G2DDrawingContainerView) {
                return (WmiPositionedView) getChild(i);
            }
        }
        return null;
    }

    /**
     * A click puts the caret on the axis, never in its label (the label commands and a double
     * click open the label for editing).
     */
    protected WmiPositionedView getNearestChildView(Point pt, int searchType) {
        WmiPositionedView nearest = super.getNearestChildView(pt, searchType);
        return nearest instanceof G2DDrawingContainerView ? null : nearest;
    }

    /**
     * The plot is drawn in pixels whatever the document's zoom, its label at its own size.
     */
    public int getZoomFactor() {
        return 100;
    }

    public void layoutView() throws WmiNoReadAccessException {
        if (getLabelView() != null) {
            getLabelView().layoutView();
        }
        calculatePixelShift();
        markValid(LAYOUT_VALIDITY);
    }

    /**
     * The gridlines across the data area at the tickmarks, when the plot shows them for this axis.
     */
    public void drawGridlines(Graphics g, WmiRenderPath rc) {
        try {
            Plot2DViewView view = getViewView();
            Plot2DAxisModel model = (Plot2DAxisModel) getModel();
            int visibility = ((PlotAttributeSet) model.getAttributesForRead()).getGridvisibility();
            int bit = isXAxis() ? PlotAttributeSet.GRIDLINE_VISIBILITY_X : PlotAttributeSet.GRIDLINE_VISIBILITY_Y;
            PlotAttributeSet lines = new PlotAttributeSet();
            for (int i = 0; i < getChildCount(); i++) {
                if (getChild(i) instanceof G2DDrawingContainerView) {
                    continue; // the label, not a gridline model
                }
                lines = (PlotAttributeSet) getChild(i).getModel().getAttributesForRead();
                int own = lines.getGridvisibility();
                if (own != 0) {
                    visibility = own;
                }
            }
            if (view == null || (visibility != 1 && (visibility & bit) == 0)) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            Color old = g2.getColor();
            Stroke oldStroke = g2.getStroke();
            // the gridline model's own colour, thickness and line style; light-gray solid lines without them
            g2.setColor(lines.isInherited(GfxAttributeKeys.COLOR_KEY) ? Color.LIGHT_GRAY : new Color(lines.getColor()));
            g2.setStroke(PlotRenderState.createStroke(lines.isInherited(GfxAttributeKeys.LINETHICKNESS_KEY) ? 1 : lines.getLinethickness(),
                lines.isInherited(GfxAttributeKeys.LINESTYLE_KEY) ? GfxAttributeKeys.LINESTYLE_SOLID_VALUE : lines.getLinestyle()));
            Rectangle2D area = view.getPixelRangeBounds();
            int dx = (rc.getHorizontalOffset() + rc.getHorizontalShift());
            int dy = (rc.getVerticalOffset() + rc.getVerticalShift());
            double[] ticks = model.getTickmarks();
            if (lines instanceof PlotAxisAttributeSet && !lines.isInherited(PlotAxisAttributeSet.TICKNUMBER_KEY)
                && ((PlotAxisAttributeSet) lines).getTickNumber() != -1) {
                // the number of gridlines the gridline dialog set (-3: none), not the one the axis hands on, rather
                // than one at each tickmark
                double[] range = ((Plot2DViewModel) view.getModel()).getRangeExtents();
                int at = isXAxis() ? 0 : 2;
                ticks = Plot2DAxisModel.calculateTickmarks(range[at], range[at + 1], ((PlotAxisAttributeSet) lines).getTickNumber());
            }
            for (double tick : ticks) {
                Point2D p = view.convertCartesianToPixels(isXAxis() ? tick : 0, isXAxis() ? 0 : tick);
                if (isXAxis()) {
                    g2.draw(new Line2D.Double(p.getX() + dx, area.getMinY() + dy, p.getX() + dx, area.getMaxY() + dy));
                } else {
                    g2.draw(new Line2D.Double(area.getMinX() + dx, p.getY() + dy, area.getMaxX() + dx, p.getY() + dy));
                }
            }
            g2.setColor(old);
            g2.setStroke(oldStroke);
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        Plot2DViewView view = getViewView();
        if (view == null) {
            return;
        }
        try {
            int style = getAxesStyle();
            if (style == PlotAttributeSet.AXES_STYLE_NONE) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            renderState.setGraphics(g2);
            Plot2DAxisModel model = (Plot2DAxisModel) getModel();
            // the axis model's own colour and line thickness, as drawGridlines takes them; black lines
            // 1 pixel wide where it only inherits the plot's. The axes stay solid whatever line style
            // the plot gives its curves.
            PlotAttributeSet own = (PlotAttributeSet) model.getAttributesForRead();
            g2.setColor(own.isInherited(GfxAttributeKeys.COLOR_KEY) ? Color.BLACK : new Color(own.getColor()));
            g2.setStroke(new BasicStroke(own.isInherited(GfxAttributeKeys.LINETHICKNESS_KEY) ? 1 : ((BasicStroke) renderState.getStroke()).getLineWidth()));
            Rectangle2D area = view.getPixelRangeBounds();
            int dx = (rc.getHorizontalOffset() + rc.getHorizontalShift()) + getHorizontalOffset();
            int dy = (rc.getVerticalOffset() + rc.getVerticalShift()) + getVerticalOffset();
            FontMetrics metrics = g2.getFontMetrics();
            double[] ticks = model.getTickmarks();
            double min = ticks.length > 0 ? ticks[0] : 0;
            double max = ticks.length > 0 ? ticks[ticks.length - 1] : 1;
            DecimalFormat format = Plot2DAxisModel.getLogFormat(min, max, false);
            if (isXAxis()) {
                g2.draw(new Line2D.Double(area.getMinX() + dx, pixelShift + dy, area.getMaxX() + dx, pixelShift + dy));
                if (style == PlotAttributeSet.AXES_STYLE_BOX) {
                    g2.draw(new Line2D.Double(area.getMinX() + dx, area.getMinY() + dy, area.getMaxX() + dx, area.getMinY() + dy));
                }
                // a label that would come within a space's width of the one drawn before it (touch or overlap it)
                // is left out, its tickmark stays
                double end = Double.NEGATIVE_INFINITY;
                for (double tick : ticks) {
                    double x = view.convertCartesianToPixels(tick, 0).getX() + dx;
                    g2.draw(new Line2D.Double(x, pixelShift + dy, x, pixelShift + dy + TICK_LENGTH));
                    String text = format.format(tick);
                    double left = x - metrics.stringWidth(text) / 2.0;
                    if (left >= end + metrics.charWidth(' ')) {
                        g2.drawString(text, (float) left, (float) (pixelShift + dy + TICK_LENGTH + metrics.getAscent()));
                        end = left + metrics.stringWidth(text);
                    }
                }
            } else {
                g2.draw(new Line2D.Double(pixelShift + dx, area.getMinY() + dy, pixelShift + dx, area.getMaxY() + dy));
                if (style == PlotAttributeSet.AXES_STYLE_BOX) {
                    g2.draw(new Line2D.Double(area.getMaxX() + dx, area.getMinY() + dy, area.getMaxX() + dx, area.getMaxY() + dy));
                }
                // as on the x axis: a label that would touch or overlap the one drawn below it is left out
                double top = Double.POSITIVE_INFINITY;
                for (double tick : ticks) {
                    double y = view.convertCartesianToPixels(0, tick).getY() + dy;
                    g2.draw(new Line2D.Double(pixelShift + dx - TICK_LENGTH, y, pixelShift + dx, y));
                    String text = format.format(tick);
                    if (y + metrics.getAscent() / 2.0 < top) {
                        g2.drawString(text, (float) (pixelShift + dx - TICK_LENGTH - 2 - metrics.stringWidth(text)),
                            (float) (y + metrics.getAscent() / 2.0));
                        top = y - metrics.getAscent() / 2.0;
                    }
                }
            }
            WmiPositionedView box = getLabelView();
            if (box != null) {
                // the label's drawing container draws at its offset in this view
                drawLabelBox(g2, box, rc, bounds, dx, dy);
            }
            renderState.restoreGraphics(g2);
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }
}
