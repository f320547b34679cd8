package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.AbstractPlotModel.PlotCoordinate;
import com.tallezo.mathdoc.model.plot.Plot2DAnimationFrameModel;
import com.tallezo.mathdoc.model.plot.Plot2DAxisModel;
import com.tallezo.mathdoc.model.plot.Plot2DViewModel;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.builders.PlotCoordinateSystem;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Graphics;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * The view of a 2-D plot view: it maps the view's coordinate range onto its pixel area (less
 * the padding the axes' labels need) and holds the axis, component and legend views.
 */
public class Plot2DViewView extends AbstractPlotContainerView implements PlotViewView {

    /** Pixels kept free around the data area for the tickmark labels. */
    public static final int LEFT_PADDING = 45;
    public static final int RIGHT_PADDING = 15;
    public static final int TOP_PADDING = 15;
    public static final int BOTTOM_PADDING = 30;

    /** The pixel area of the view: x0, x1, y0, y1. */
    private int[] pixelExtents = {0, 1, 0, 1};
    /** The cartesian range {xmin, xmax, ymin, ymax} mapped onto the data area. */
    private double[] range = {0, 1, 0, 1};
    /** The data area in pixels. */
    private Rectangle2D dataArea = new Rectangle2D.Double(0, 0, 1, 1);

    public Plot2DViewView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot2DViewView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    public int getViewNumber() {
        try {
            WmiAttributeSet attributes = getModel().getAttributesForRead();
            return attributes instanceof PlotAttributeSet ? ((PlotAttributeSet) attributes).getViewNumber() : 0;
        } catch (WmiNoReadAccessException e) {
            return 0;
        }
    }

    public void setPixelExtents(int x0, int x1, int y0, int y1) {
        pixelExtents = new int[] {x0, x1, y0, y1};
    }

    /**
     * Adds the range this view must show and the padding it needs.
     */
    public void getMappingAdjustmentData(List<PlotLayoutLimitEnumeration.LayoutLimitData> data) {
        double[] extents = ((Plot2DViewModel) getModel()).getCartesianExtents();
        data.add(new PlotLayoutLimitEnumeration.LayoutLimitData(extents, TOP_PADDING, BOTTOM_PADDING, LEFT_PADDING, RIGHT_PADDING, 0));
    }

    /**
     * Sets the mapping so that every range of the data fits, with the largest padding asked
     * for on each side.
     */
    public void adjustPixelExtents(List<PlotLayoutLimitEnumeration.LayoutLimitData> data) {
        double[] r = null;
        int top = 0, bottom = 0, left = 0, right = 0;
        for (PlotLayoutLimitEnumeration.LayoutLimitData d : data) {
            if (d.range != null) {
                if (r == null) {
                    r = d.range.clone();
                } else {
                    r[0] = Math.min(r[0], d.range[0]);
                    r[1] = Math.max(r[1], d.range[1]);
                    r[2] = Math.min(r[2], d.range[2]);
                    r[3] = Math.max(r[3], d.range[3]);
                }
            }
            top = Math.max(top, d.topPadding);
            bottom = Math.max(bottom, d.bottomPadding);
            left = Math.max(left, d.leftPadding);
            right = Math.max(right, d.rightPadding);
        }
        if (r != null) {
            setMapping(r, new Rectangle2D.Double(pixelExtents[0] + left, pixelExtents[2] + top,
                Math.max(1, pixelExtents[1] - pixelExtents[0] - left - right),
                Math.max(1, pixelExtents[3] - pixelExtents[2] - top - bottom)));
        }
    }

    /**
     * Maps the cartesian range {xmin, xmax, ymin, ymax} onto the pixel area.
     */
    public void setMapping(double[] cartesianRange, Rectangle2D pixelArea) {
        range = cartesianRange.clone();
        dataArea = pixelArea;
    }

    public Rectangle2D getPixelRangeBounds() {
        return dataArea;
    }

    /**
     * The values {x, x, y, y} or a range on the scales of the axes, as the view's model answers
     * (log10 on a logarithmic axis); with inverse, back to coordinates. Linear without a model.
     */
    private double[] toAxisScale(double[] values, boolean inverse) {
        return getModel() instanceof Plot2DViewModel ? ((Plot2DViewModel) getModel()).toAxisScale(values, inverse) : values;
    }

    /**
     * The pixel position of the cartesian point (x, y); y grows upwards in the plot and
     * downwards on the screen. A logarithmic axis maps log10 of its coordinate.
     */
    public Point2D convertCartesianToPixels(double x, double y) {
        double[] r = toAxisScale(range, false);
        double[] p = toAxisScale(new double[] {x, x, y, y}, false);
        double px = dataArea.getX() + (p[0] - r[0]) / (r[1] - r[0]) * dataArea.getWidth();
        double py = dataArea.getY() + (r[3] - p[2]) / (r[3] - r[2]) * dataArea.getHeight();
        return new Point2D.Double(px, py);
    }

    /**
     * The pixel position of the point (u, v) of the coordinate system.
     */
    public Point2D convertOnePoint(double u, double v, PlotCoordinateSystem system) {
        double[] xy = system.toCartesian(u, v);
        return convertCartesianToPixels(xy[0], xy[1]);
    }

    /**
     * The cartesian point at the pixel position.
     */
    public Point2D convertPixelsToCoordinates(Point2D pixels) {
        double[] r = toAxisScale(range, false);
        double x = r[0] + (pixels.getX() - dataArea.getX()) / dataArea.getWidth() * (r[1] - r[0]);
        double y = r[3] - (pixels.getY() - dataArea.getY()) / dataArea.getHeight() * (r[3] - r[2]);
        double[] xy = toAxisScale(new double[] {x, x, y, y}, true);
        return new Point2D.Double(xy[0], xy[2]);
    }

    /**
     * The range after scaling about the centre of the view by a mouse drag of delta pixels
     * (dragging up or right zooms in).
     */
    public double[] calculateScalingExtents(Point delta) {
        double factor = Math.pow(1.01, -(delta.x - delta.y));
        double[] r = toAxisScale(range, false);
        double xc = (r[0] + r[1]) / 2;
        double yc = (r[2] + r[3]) / 2;
        double hw = (r[1] - r[0]) / 2 * factor;
        double hh = (r[3] - r[2]) / 2 * factor;
        return toAxisScale(new double[] {xc - hw, xc + hw, yc - hh, yc + hh}, true);
    }

    /**
     * The range after dragging the plot by delta pixels.
     */
    public double[] calculateTranslationExtents(Point delta) {
        double[] r = toAxisScale(range, false);
        double dx = delta.x / dataArea.getWidth() * (r[1] - r[0]);
        double dy = delta.y / dataArea.getHeight() * (r[3] - r[2]);
        return toAxisScale(new double[] {r[0] - dx, r[1] - dx, r[2] + dy, r[3] + dy}, true);
    }

    public Plot2DAxisView getAxisView(PlotCoordinate coordinate) {
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof Plot2DAxisView && ((Plot2DAxisModel) child.getModel()).getAxis() == coordinate) {
                return (Plot2DAxisView) child;
            }
        }
        return null;
    }

    /**
     * The paint of a shading scheme; the view's own colour for the single-colour schemes.
     */
    public Paint getColorShader(int shadingscheme) {
        return renderState.getPaint();
    }

    /**
     * Draws the background layer: the gridlines of the axes.
     */
    public void drawBehind(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        rc.push(getHorizontalOffset(), getVerticalOffset());
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof Plot2DAxisView) {
                ((Plot2DAxisView) child).drawGridlines(g, rc);
            }
        }
        rc.pop();
    }

    /**
     * Draws the children; of the animation frames only the one the plot shows now.
     */
    protected void drawChildren(Graphics g, WmiRenderPath path, Rectangle bounds) {
        Plot2DView plot = findPlotView();
        int currentFrame = plot != null ? plot.getCurrentFrameNumber() : 0;
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            WmiModel model = child != null ? child.getModel() : null;
            boolean otherFrame = model instanceof Plot2DAnimationFrameModel
                && ((Plot2DAnimationFrameModel) model).getFrameNumber() != currentFrame;
            if (child instanceof com.tallezo.mathdoc.view.WmiPositionedView && !otherFrame) {
                ((com.tallezo.mathdoc.view.WmiPositionedView) child).draw(g, path, bounds);
            }
            path.next();
        }
    }

    public void layoutView() throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof com.tallezo.mathdoc.view.WmiPositionedView) {
                com.tallezo.mathdoc.view.WmiPositionedView positioned = (com.tallezo.mathdoc.view.WmiPositionedView) child;
                positioned.setWidth(width);
                positioned.setHeight(height);
                positioned.layoutView();
            }
        }
        markValid(LAYOUT_VALIDITY);
    }
}
