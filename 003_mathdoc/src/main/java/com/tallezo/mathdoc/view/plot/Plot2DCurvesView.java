package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxAttributeKeys;
import com.tallezo.mathdoc.model.plot.PlotAttributeSet;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Draws the CURVES (polylines), POINTS (symbols) or POLYGONS (filled outlines) of a 2-D plot in
 * the component's colour and stroke, as its style says: LINE draws polygons as outlines only,
 * PATCH outlines their fill in black, PATCHNOGRID fills them without outline, POINT draws the
 * symbols at the points; its transparency is the alpha of what is drawn.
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
            PlotAttributeSet attributes = (PlotAttributeSet) getModel().getAttributesForRead();
            int style = attributes.getPlotstyle();
            Graphics2D g2 = (Graphics2D) g.create();
            renderState.setGraphics(g2);
            // the transparency is the alpha of the colour: the PDF graphics keep it, not a composite;
            // symbols carry it in their image, drawn with the opaque paint (the PDF would apply it twice)
            Color paint = (Color) renderState.getPaint();
            Color color = transparent(paint, attributes);
            Rectangle2DClip clip = new Rectangle2DClip(g2, view, rc);
            int dx = (rc.getHorizontalOffset() + rc.getHorizontalShift());
            int dy = (rc.getVerticalOffset() + rc.getVerticalShift());
            boolean points = getModel().getTag() == PlotModelTag.PLOT_2D_POINTS || style == 4;
            PlotSymbolSprite sprite = points ? SymbolSpriteFactory.createSprite(getDocumentView(),
                GfxAttributeKeys.SymbolType.values()[GfxAttributeKeys.SYMBOL_KEY.getIntValue(attributes)],
                GfxAttributeKeys.SYMBOLSIZE_KEY.getIntValue(attributes), color) : null;
            if (points) {
                // drawn as shapes (PostScript), the symbols take the stroke of their image: one pixel, solid
                g2.setStroke(new BasicStroke());
            }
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
                        sprite.draw((float) (p.getX() + dx), (float) (p.getY() + dy), g2, rc);
                    } else if (!open) {
                        path.moveTo((float) (p.getX() + dx), (float) (p.getY() + dy));
                        open = true;
                    } else {
                        path.lineTo((float) (p.getX() + dx), (float) (p.getY() + dy));
                    }
                }
                if (!points) {
                    boolean closed = data.isClosed(s);
                    if (closed) {
                        path.closePath();
                    }
                    g2.setPaint(color);
                    if (closed && style != 1) {
                        g2.fill(path);
                    }
                    if (closed && style == 2) {
                        g2.setPaint(new Color(0, 0, 0, color.getAlpha()));
                    }
                    if (!closed || style != 3) {
                        g2.draw(path);
                    }
                }
            }
            clip.restore();
            renderState.restoreGraphics(g2);
            g2.dispose();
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

    /** The colour with the alpha of the component's transparency. */
    static Color transparent(Color paint, PlotAttributeSet attributes) {
        return new Color(paint.getRed(), paint.getGreen(), paint.getBlue(), Math.round(255 * (1f - GfxAttributeKeys.TRANSPARENCY_KEY.getFloatValue(attributes))));
    }
}
