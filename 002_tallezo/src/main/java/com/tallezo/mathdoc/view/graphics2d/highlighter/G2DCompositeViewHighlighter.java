package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.G2DCanvasView;
import com.tallezo.mathdoc.view.graphics2d.G2DMutableView;
import com.tallezo.mathdoc.view.graphics2d.G2DView;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Highlighter (resizing feedback) for composite graphics views
 * 
 */
public class G2DCompositeViewHighlighter extends G2DBoundedObjectHighlighter {

    /**
     * Creates a new highlight painter based on a given canvas
     * and the object it manages.
     *  
     * @param view The object that it will handle.
     * @param canvas The canvas it lives on.
     */
    public G2DCompositeViewHighlighter(G2DMutableView view, G2DCanvasView canvas) {
        super(view, canvas);
    }

    /**
     * We invalidate the bounds of this highlighter on commit so that they
     * can be updated.  Otherwise, the bounding box is inaccurate upon deleting
     * a group of graphics.
     */
    public void commit() throws WmiNoWriteAccessException {
        // Passing false re-reads the view bounds without calling handleBoundsUpdate or repainting.
        super.commit();
        // The graphics have been deleted, so the new bounds would otherwise
        // be invalid.
        this.setBounds(this.view.getBounds2D(), false);
    }

    /**
     * Tests if the specified <code>view</code> is found 
     * within the bounds of the object wrapped within this handler.
     * 
     * @param view The view to test.
     * @return <code>true</code> if the specified <code>view</code>
     * is found within the bounds of the wrapped view. <code>false</code>
     * otherwise. 
     */
    public boolean containsView(G2DView view) {
        // The view itself counts as contained. The walk stops at the canvas.
        WmiView workingView = view;

        while(workingView != null && !(workingView instanceof G2DCanvasView)) {
            if (workingView == this.view) {
                return true;
            }

            workingView = workingView.getParentView();
        }

        return false;
    }


    /*
     * Works only for simple graphics. This support is not
     * yet available for rotated views. (That is, the transform T specified
     * to call this function must be s.t. the X, and Y off-diagonal be such
     * that Tx'=0 and Ty'=0)
     */
    private static void solveRectToRect(Rectangle2D oR, Rectangle2D nR,
            AffineTransform matrix, G2DSpatialState spatialState) {
        // Get matrix info.
        double dx = matrix.getTranslateX(),
               dy = matrix.getTranslateY(),
               sx = matrix.getScaleX(),
               sy = matrix.getScaleY();
        
        // Get rectangle info.
        double oX = oR.getX(), oY = oR.getY(), oXE = oX + oR.getWidth(), oYE = oY + oR.getHeight();
        // Solves canvas x = dx + sx*(tx + s*x) so the old edges map to the new ones. A zero-width
        // or zero-height old rectangle makes dFx or dFy zero: that axis keeps a scale of 1 and its
        // old edge is moved to the new one.
        double nX = nR.getX(), nY = nR.getY(), nXE = nX + nR.getWidth(), nYE = nY + nR.getHeight();
        
        /*
         * Computes the coefficient for X.
         */
        double dFx = sx*(oX-oXE),
               dFy = sy*(oY-oYE);
        
        // Example with dx 0 and sx 1, old x 10..20, new x 10..30: dFx is -10, tx is (300 - 200) /
        // -10 = -10, and the scale is -20 / -10 = 2.
        spatialState.setTranslation( (dFx == 0.0) ? (nX-dx)/sx-oX : (oX*nXE+dx*oXE-nX*oXE-dx*oX)/dFx,
                                     (dFy == 0.0) ? (nY-dy)/sy-oY : (oY*nYE+dy*oYE-nY*oYE-dy*oY)/dFy );
        
        /*
         * Computes the scaling factors now.
         */
        spatialState.setScale((dFx == 0.0) ? 1.0 : (nX-nXE)/dFx,
                              (dFy == 0.0) ? 1.0 : (nY-nYE)/dFy);
    }

    /**
     * Overrides the generic support of the highlighter to add
     * transformation support. This means that the act of resizing
     * the object not only causes a bounds change, but will also
     * change (even a little only if at an angle) the translation
     * applied to the Gfx block member.
     * 
     * @see com.tallezo.mathdoc.view.graphics2d.highlighter.G2DBoundedObjectHighlighter#handleBoundsUpdate(java.awt.geom.Rectangle2D, java.awt.geom.Rectangle2D)
     */
    protected void handleBoundsUpdate(Rectangle2D oRect, Rectangle2D nRect) {
        final G2DSpatialState gdState = this.view.getPendingSpatialState();

        // A same-size change is a pure move, so only the translation is shifted by the offset.
        if ((oRect.getWidth() == nRect.getWidth()) && (oRect.getHeight() == nRect.getHeight())) {
            gdState.translateBy(nRect.getX()-oRect.getX(), nRect.getY()-oRect.getY());
        }
        else {
            // The old rectangle for the solve is the view's own bounds rather than oRect.
            solveRectToRect(this.view.getBounds2D(), nRect, this.getTransformCanvasToParent(), gdState);
        }

        // The modified state is stored back on the view as pending.
        this.view.setPendingSpatialState(gdState);
    }

    /**
     * Computes the appropriate shape.  This has to determine the position transform from
     * canvas coordinates to the composite object.
     *
     * @param view The view whose bounds are computed.
     * @return The view bounds in canvas coordinates.
     */
    protected Rectangle2D getViewBounds(G2DMutableView view) {
        final Rectangle2D bounds = super.getViewBounds(view);
        // The pending transform is applied to points first and then the canvas-to-parent mapping.
        final AffineTransform at = new AffineTransform(this.getTransformCanvasToParent());
        at.concatenate((view.getPendingTransform()));
        // A rotated view yields the axis-aligned box that encloses the transformed bounds.
        return at.createTransformedShape(bounds).getBounds2D();
    }

    /**
     * Update the actual cursor bounds directly with the rectangle.  In this instance, the "bounds"
     * are actually the actual transformed shape bounds.
     *
     * @param r     The transformed shape bounds.
     */
    public void setContainerBounds(Rectangle2D r) {
        // Do nothing for the cursor
    }
}
