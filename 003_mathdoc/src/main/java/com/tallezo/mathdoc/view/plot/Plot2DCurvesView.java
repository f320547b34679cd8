package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Draws the CURVES (polylines), POINTS (small circles) or POLYGONS (filled outlines) of a 2-D
 * plot in the component's colour and stroke.
 */
public class Plot2DCurvesView extends AbstractPlot2DComponentView {

    public Plot2DCurvesView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    protected int getComponentDimension() {
        return getModel().getTag() == PlotModelTag.PLOT_2D_POINTS ? 0 : 1;
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        Plot2DViewView view = getViewView();
        if (view == null) {
            return;
        }
        try {
            GfxArray data = getData();
            if (data == null) {
                return;
            }
            Graphics2D g2 = (Graphics2D) g;
            renderState.setGraphics(g2);
            Rectangle2DClip clip = new Rectangle2DClip(g2, view, rc);
            int dx = (rc.getHorizontalOffset() + rc.getHorizontalShift());
            int dy = (rc.getVerticalOffset() + rc.getVerticalShift());
            boolean points = getModel().getTag() == PlotModelTag.PLOT_2D_POINTS;
            for (int s = 0; s < data.getStructureCount(); s++) {
                GeneralPath path = new GeneralPath();
                boolean open = false;
                for (int v = 0; v < data.getValueCount(s); v++) {
                    double x = data.getXValueD(s, v);
                    double y = data.getYValueD(s, v);
                    if (Double.isNaN(x) || Double.isNaN(y)) {
                        open = false;
                        continue;
                    }
                    Point2D p = view.convertCartesianToPixels(x, y);
                    if (points) {
                        g2.fill(new Ellipse2D.Double(p.getX() + dx - 2, p.getY() + dy - 2, 4, 4));
                    } else if (!open) {
                        path.moveTo((float) (p.getX() + dx), (float) (p.getY() + dy));
                        open = true;
                    } else {
                        path.lineTo((float) (p.getX() + dx), (float) (p.getY() + dy));
                    }
                }
                if (!points) {
                    if (data.isClosed(s)) {
                        path.closePath();
                        g2.fill(path);
                    }
                    g2.draw(path);
                }
            }
            clip.restore();
            renderState.restoreGraphics(g2);
        } catch (WmiNoReadAccessException e) {
            // nothing to draw without the model
        }
    }

    /**
     * Clips the drawing to the view's data area and puts the old clip back.
     */
    private static class Rectangle2DClip {
        private final Graphics2D g;
        private final java.awt.Shape old;

        Rectangle2DClip(Graphics2D g, Plot2DViewView view, WmiRenderPath rc) {
            this.g = g;
            this.old = g.getClip();
            java.awt.geom.Rectangle2D area = view.getPixelRangeBounds();
            g.clip(new java.awt.geom.Rectangle2D.Double(area.getX() + (rc.getHorizontalOffset() + rc.getHorizontalShift()), area.getY() + (rc.getVerticalOffset() + rc.getVerticalShift()),
                area.getWidth() + 1, area.getHeight() + 1));
        }

        void restore() {
            g.setClip(old);
        }
    }
}
