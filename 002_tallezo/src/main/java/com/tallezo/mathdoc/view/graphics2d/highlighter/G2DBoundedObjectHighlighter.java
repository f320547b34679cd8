package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;

import java.awt.geom.Rectangle2D;

public class G2DBoundedObjectHighlighter extends G2DSingleViewHighlighter {
    public G2DBoundedObjectHighlighter(G2DMutableView view, G2DCanvasView canvas) {
        super(view, canvas);
    }
    
    /**
     * Slot 0 of the array holds the new origin and slot 1 holds the new size, both pushed to the
     * view as pending data. Bounds dragged past their own origin (a negative width or height, as
     * when a shape is drawn up or to the left) are turned round, as a shape of negative size is
     * not drawn.
     */
    protected void handleBoundsUpdate(Rectangle2D oldBounds, Rectangle2D newBounds) {
        Rectangle2D frame = new Rectangle2D.Double(newBounds.getX(), newBounds.getY(), 0, 0);
        frame.add(newBounds.getMaxX(), newBounds.getMaxY());
        this.array.setValue2D(0, frame.getX(), frame.getY());
        this.array.setValue2D(1, frame.getWidth(), frame.getHeight());
        this.view.setPendingData(this.array);
    }

    /**
     * This really should not be called.
     */
    public void setContainerBounds(Rectangle2D r) {
        // Do nothing for the cursor
    }
}
