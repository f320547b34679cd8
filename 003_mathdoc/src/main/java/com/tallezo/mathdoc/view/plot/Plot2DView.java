package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiAttributeSet;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.plot.Plot2DModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;
import com.tallezo.mathdoc.model.plot.PlotTopLevelAttributeSet;
import com.tallezo.mathdoc.view.PlotExportableView;
import com.tallezo.mathdoc.view.WmiCompositeView;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiRenderPath;
import com.tallezo.mathdoc.view.WmiView;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

/**
 * The view of a 2-D plot: its title on top, its canvas, its caption below. It can paint itself
 * into an image for export.
 */
public class Plot2DView extends PlotMainView implements PlotExportableView {

    public static final int DEFAULT_WIDTH = 400;
    public static final int DEFAULT_HEIGHT = 400;

    public Plot2DView(WmiModel model, WmiMathDocumentView docView) {
        super(model, docView);
    }

    public Plot2DView(WmiModel model, WmiMathDocumentView docView, WmiCompositeView parent) {
        super(model, docView, parent);
    }

    public Plot2DCanvasView getPlotCanvas() {
        return (Plot2DCanvasView) super.getPlotCanvas();
    }

    private int attributeSize(String name, int defaultValue) throws WmiNoReadAccessException {
        WmiAttributeSet attributes = getModel().getAttributesForRead();
        Object value = attributes != null ? attributes.getAttribute(name) : null;
        if (value instanceof Number) {
            return ((Number) value).intValue();
        } else if (value != null) {
            try {
                return (int) Double.parseDouble(value.toString());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Takes the size the model asks for (width, height), or keeps the view's own.
     */
    public void updateView() throws WmiNoReadAccessException {
        super.updateView();
        width = attributeSize("width", width > 0 ? width : DEFAULT_WIDTH);
        height = attributeSize("height", height > 0 ? height : DEFAULT_HEIGHT);
    }

    /**
     * Lays the plot out in the view's size: the title and caption take their height and the
     * canvas the rest.
     */
    public void layoutView() throws WmiNoReadAccessException {
        if (width <= 0 || height <= 0) {
            width = DEFAULT_WIDTH;
            height = DEFAULT_HEIGHT;
        }
        // the baseline in the middle, as for every resizable container
        baseline = height / 2;
        setupAllStates();
        int top = 0;
        int bottom = height;
        for (int i = 0; i < getChildCount(); i++) {
            WmiView child = getChild(i);
            if (child instanceof Plot2DTextView) {
                Plot2DTextView text = (Plot2DTextView) child;
                text.setWidth(width);
                text.layoutView();
                if (text.getModel().getTag() == PlotModelTag.PLOT_2D_CAPTION_CONTAINER) {
                    bottom -= text.getHeight();
                    text.setHorizontalOffset(0);
                    text.setVerticalOffset(bottom);
                } else {
                    text.setHorizontalOffset(0);
                    text.setVerticalOffset(top);
                    top += text.getHeight();
                }
            }
        }
        Plot2DCanvasView canvas = getPlotCanvas();
        if (canvas != null) {
            canvas.setHorizontalOffset(0);
            canvas.setVerticalOffset(top);
            canvas.setWidth(width);
            canvas.setHeight(Math.max(1, bottom - top));
            // a canvas keeps a valid layout: laid out again for the size a title or caption left it
            canvas.invalidate(LAYOUT_VALIDITY);
            canvas.layoutView();
        }
        markValid(LAYOUT_VALIDITY);
    }

    public void draw(Graphics g, WmiRenderPath rc, Rectangle bounds) {
        Graphics2D g2 = (Graphics2D) g;
        if (isAntialiasingOn()) {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
        g.setColor(Color.WHITE);
        g.fillRect((rc.getHorizontalOffset() + rc.getHorizontalShift()) + getHorizontalOffset(), (rc.getVerticalOffset() + rc.getVerticalShift()) + getVerticalOffset(), width, height);
        super.draw(g, rc, bounds);
        Plot2DCanvasView canvas = getPlotCanvas();
        if (canvas != null && rc.isScreenDraw()) {
            // on screen only, the canvas draws the rollover and the probe's cross hairs from this view's parent's origin
            g2.translate(rc.getHorizontalOffset() + rc.getHorizontalShift(), rc.getVerticalOffset() + rc.getVerticalShift());
            canvas.drawRolloverView(g2, rc);
            g2.translate(-(rc.getHorizontalOffset() + rc.getHorizontalShift()), -(rc.getVerticalOffset() + rc.getVerticalShift()));
        }
    }

    /**
     * The bounds of the plot's drawing.
     */
    public Rectangle getDrawingBounds() throws WmiNoReadAccessException {
        return new Rectangle(0, 0, width, height);
    }

    //
    // PlotExportableView
    //

    public BufferedImage getCurrentImage() {
        return getCurrentImage(false);
    }

    /**
     * The plot painted into an image; transparent leaves the background clear.
     */
    public BufferedImage getCurrentImage(boolean transparent) {
        BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height),
            transparent ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        WmiRenderPath rc = new WmiRenderPath(getDocumentView());
        rc.setScreenDraw(false);
        int x = getHorizontalOffset();
        int y = getVerticalOffset();
        g.translate(-x, -y);
        if (transparent) {
            super.draw(g, rc, new Rectangle(x, y, width, height));
        } else {
            draw(g, rc, new Rectangle(x, y, width, height));
        }
        g.dispose();
        return image;
    }

    public BufferedImage[] getAllFrames() {
        return getAllFrames(false);
    }

    /**
     * One image for each animation frame (the current image when the plot is no animation).
     */
    public BufferedImage[] getAllFrames(boolean transparent) {
        Plot2DModel model = (Plot2DModel) getModel();
        int count = getFrameCount();
        if (count <= 1) {
            return new BufferedImage[] {getCurrentImage(transparent)};
        }
        int current = model.getFrameNumber();
        BufferedImage[] frames = new BufferedImage[count];
        for (int i = 0; i < count; i++) {
            model.showFrame(i, false);
            frames[i] = getCurrentImage(transparent);
        }
        model.showFrame(current, false);
        return frames;
    }

    public boolean isAnimation() {
        return ((Plot2DModel) getModel()).isAnimation();
    }

    public int getAnimationDirection() throws WmiNoReadAccessException {
        return ((PlotTopLevelAttributeSet) getModel().getAttributesForRead()).getAnimationDirection();
    }

    public int getAnimationFPS() throws WmiNoReadAccessException {
        return ((PlotTopLevelAttributeSet) getModel().getAttributesForRead()).getFramesPerSecond();
    }
}
