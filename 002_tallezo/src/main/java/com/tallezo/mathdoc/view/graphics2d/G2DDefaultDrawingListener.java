package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.controller.graphics2d.G2DDrawingListener;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiPositionedView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DMarqueeHighlighter;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * This class provides support for the "marquee" selection in navigable documents.
 * The purpose of this class is to provide a visual display of the changing, current
 * selection.
 * @see G2DDrawingListener
 */
public class G2DDefaultDrawingListener implements G2DDrawingListener {

    /**
     * Null until the first selection starts. Only one marquee painter is held at a time.
     */
    private G2DMarqueeHighlighter painter = null;

    private WmiMathDocumentView docView;

    /**
     * Constructs a new G2DDrawingListener for the marquee selection,
     * which paints the selection marquee to the given document view.
     * @param docView
     */
    public G2DDefaultDrawingListener(WmiMathDocumentView docView) {
        this.docView = docView;
    }

    /**
     * Event callback for when drawing modifications are made. This
     * implementation does nothing.
     * @param v the view that was modified in the drawing
     * @param transitive the related view
     * @param oldBounds the bounds of the drawing before the modification
     * @param newBounds the bounds of the drawing after the modification
     */
    public void drawingViewModified(WmiPositionedView v, WmiPositionedView transitive, Rectangle2D oldBounds, Rectangle2D newBounds) {
    }

    /**
     * Event callback for selection finished. This implementation
     * stops the painting of the selection marquee
     * @param dv the drawing view in which the selection finished
     * @param p the last point of the drawing selection
     */
    public void selectionFinished(WmiPositionedView dv, Point2D p) {

        // remove the painter from the doc view...
        // that'll clip out our painting
        if (painter != null) {
            // The painter field is not cleared here. selectionStarted removes it again before
            // creating the next painter.
            docView.removeHighlightPainter(painter);
            docView.repaint();
        }
    }

    /**
     * Updates an existing marquee only. Shape changes before the first selectionStarted are
     * ignored.
     */
    public void selectionShapeChanged(WmiPositionedView dv, Shape p) {

        // The shape may have been modified, but not moved...
        // we'll then need to make sure we repaint the highlight
        if (painter != null) {
            painter.setSelectionShape(p);
            docView.repaint();
        }
    }

    /**
     * Event callback for selection started. Starts a new selection marquee.
     * @param dv the drawing view in which the selection started
     * @param p the first point of the drawing selection
     */
    public void selectionStarted(WmiPositionedView dv, Point2D p) {

        // Start a new marquee
        if (painter != null) {
            // Removing the previous painter first keeps a single marquee registered with the
            // document view.
            docView.removeHighlightPainter(painter);
        }
        // The new painter is bound to the drawing view in which the selection began.
        painter = new G2DMarqueeHighlighter(dv);

        docView.addHighlightPainter(painter);
    }
}
