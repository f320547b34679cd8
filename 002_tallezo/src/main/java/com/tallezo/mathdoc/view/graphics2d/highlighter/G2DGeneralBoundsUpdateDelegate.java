package com.tallezo.mathdoc.view.graphics2d.highlighter;

import com.tallezo.mathdoc.model.graphics.GfxArray;
import com.tallezo.mathdoc.model.graphics.GfxMutableArray;
import com.tallezo.mathdoc.model.graphics2d.G2DSpatialState;

import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Bounds resize manager for 2D graphics. This class is responsible for
 * modifying data arrays based on the bound positions and spatial state
 * of a 2D view.
 *
 */
public class G2DGeneralBoundsUpdateDelegate
{
    private G2DViewHighlighter highlighter;
    private Rectangle2D originalBounds;
    private GfxArray originalArray;
    private G2DSpatialState state;
    /**
     * When true, the stored points already include the baseline rotation, so only the difference
     * from it is applied.
     */
    private boolean isDataTransformed;


    public G2DGeneralBoundsUpdateDelegate(G2DViewHighlighter highlighter, boolean isDataTransformed)
    {
        this.highlighter = highlighter;
        this.isDataTransformed = isDataTransformed;
        // Reads the highlighter's data, bounds and spatial state at once, so those must be ready
        // before construction.
        refresh();
    }


    public void refresh()
    {
        refreshDataArray();
        // Cloned so that later setBounds calls on the highlighter cannot change the baseline.
        this.originalBounds = (Rectangle2D) this.highlighter.getBounds2D().clone();
        if (this.state != null) {
            this.state.set(this.highlighter.getSpatialState());
        }
        else {
            this.state = new G2DSpatialState(this.highlighter.getSpatialState());
        }
    }


    public void refreshDataArray()
    {
        this.originalArray = this.highlighter.getData();

        // If the mutable data is committed to an array, we must cache the 
        // new array. This is because we need to reference the original, not 
        // the updated data when calculating changes in the transformation.
        if (this.originalArray instanceof GfxMutableArray)
        {
            this.originalArray = ((GfxMutableArray) this.originalArray).commitToArray();
        }
    }


    /**
     * Sets the original bounds to the provided bounds. This assumes that
     * the current point array has already been transformed to fit the new
     * desired container bounds. If the original bounds are invalid when
     * this method is called, behaviour is undefined.
     */
   public void setContainerBounds(Rectangle2D bounds)
   {
       this.originalBounds = (Rectangle2D)  bounds.clone();
   }


    /**
     * Determine the factor by which to scale the points along a given axis.
     * This assumes that the original bounds are valid before this method
     * is called.
     */
    private double getScaleFactor(double oldBound, double originalBounds)
    {

       if (oldBound == 0.0)
       {
           // If the old bounds was 0 make it an arbitrary non-zero number
           oldBound = 1.0;
       }

       if (originalBounds == 0.0)
       {
           // This really shouldn't be the case, but if it is we don't
           // want any meaningful result;
           originalBounds = 1.0;
       }

       // For example, 120 over 60 gives 2.0. A zero new size over 50 gives 1/50 = 0.02 instead of
       // 0.
       return oldBound / originalBounds;
    }



     /**
     * Calculate the updated positions of the points in the point array
     * and store them in the provided mutable array.
     */
    public void handleBoundsUpdate(Rectangle2D newBounds, GfxMutableArray arrayToUpdate) {
        handleBoundsUpdate( newBounds, arrayToUpdate, 0, this.originalArray.getValueCount(0) );
    }
    
    
    /**
     * Calculate the updated positions of a range of points in the point array
     * and store them in the provided mutable array.
     */
    public void handleBoundsUpdate(Rectangle2D newBounds, GfxMutableArray arrayToUpdate, int startIndex, int count)
    {
        double sx = getScaleFactor(newBounds.getWidth(), this.originalBounds.getWidth());
        double sy = getScaleFactor(newBounds.getHeight(), this.originalBounds.getHeight());

        applyTransformToBounds(startIndex, count, this.originalBounds, newBounds, null, sx, sy, arrayToUpdate);
    }

    
    public void setSpatialState(G2DSpatialState state, GfxMutableArray arrayToUpdate) {
        G2DSpatialState adjustedState = calculateSpatialAngleDifference(state);
    
        // Rotation only: the bounds stay the same and the scale is 1.
        applyTransformToBounds(0, this.originalArray.getValueCount(0), this.originalBounds, this.originalBounds, adjustedState, 1.0, 1.0, arrayToUpdate);
    }


    /**
     * Combines a change in bounds and spatial state updates for a set of shapes.
     */
    public void update(Rectangle2D newBounds, G2DSpatialState state, GfxMutableArray arrayToUpdate, G2DCompoundShapeIterator it)
    {
        double oldWidth = this.originalBounds.getWidth();
        double oldHeight = this.originalBounds.getHeight();
        double dWidth = newBounds.getWidth() - this.originalBounds.getWidth();
        double dHeight = newBounds.getHeight() - this.originalBounds.getHeight();
        G2DSpatialState adjustedState = calculateSpatialAngleDifference(state);
        double sx = 1.0;
        double sy = 1.0;
        Point2D delta = new Point2D.Double();
        while (it.hasNext())
        {
            it.next();
            // delta stays at zero when the size is unchanged, which keeps the scale at 1. All
            // shapes get the same sx and sy. For example, old width 100 and new width 150 give sx
            // = 1.5.
            if (dWidth != 0.0 || dHeight != 0.0)
            {
                delta.setLocation(dWidth, dHeight);
            }
            sx = (oldWidth == 0.0) ? 1.0 : (oldWidth + delta.getX()) / oldWidth;
            sy = (oldHeight == 0.0) ? 1.0 : (oldHeight + delta.getY()) / oldHeight;

            // The iterator's rectangle only supplies the centre used for rotation. Points are
            // still offset from originalBounds.
            applyTransformToBounds(it.getStartIndex(), it.getSpan(), it.getBounds(), newBounds, adjustedState, sx, sy, arrayToUpdate);
        }
    }


    /**
     * Use the difference between the two spatial states to determine an
     * updated angle for the transformation.
     */
    private G2DSpatialState calculateSpatialAngleDifference(G2DSpatialState newSpatialState)
    {
        double sa = newSpatialState.getRotationRadians();

        // The angle of the newly commited state is already saved in the data points.
        // Only the difference in angle should be added to previously saved information.
        if (this.isDataTransformed)
        {
            // For example, a baseline of 0.5 rad and a new state of 0.8 rad apply 0.3 rad.
            sa = sa - this.state.getRotationRadians();
        }

        G2DSpatialState adjustedState = new G2DSpatialState(newSpatialState);
        adjustedState.setRotationRadians(sa);
        return adjustedState;
    }


    /**
     * Update a portion of a point array based on the specified parameters.
     * The points are scaled into the new bounds and forward transformed
     * with the given rotation.
     */
    private void applyTransformToBounds(int startIndex, int span, Rectangle2D oldBounds, Rectangle2D newBounds, G2DSpatialState spatialState, double sx, double sy, GfxMutableArray arrayToUpdate)
    {
        double cx = oldBounds.getCenterX();
        double cy = oldBounds.getCenterY();
        // A correction is computed only for transformed data whose baseline is rotated and whose
        // size changed.
        Point2D correctionVector = null;
        // Get the natural difference between an object's origin marker and its calculated center.
        // When the bounds change, these two might move out of alignment if the object has been rotated.
        if (this.isDataTransformed && this.state != null && this.state.getRotationRadians() != 0.0
                && (newBounds.getWidth() != this.originalBounds.getWidth() || newBounds.getHeight() != this.originalBounds.getHeight()))
        {
            Point2D origPt = new Point2D.Double(cx, cy);
            try
            {
                // If the state cannot be inverted, the trace is printed and origPt keeps its
                // untransformed value.
                this.state.inverseTransform(origPt, origPt);
            }
            catch (NoninvertibleTransformException e)
            {
                e.printStackTrace();
            }

            double newx = newBounds.getX();
            double newy = newBounds.getY();
            double oldx = this.originalBounds.getX();
            double oldy = this.originalBounds.getY();
            newx += (origPt.getX() - oldx) * sx;
            newy += (origPt.getY() - oldy) * sy;
            origPt.setLocation(newx, newy);
            this.state.transform(origPt, origPt);

            // This is the offset between where the scaled and rotated origin lands and where the
            // unrotated scaled centre lands.
            correctionVector = new Point2D.Double(origPt.getX() - (newBounds.getX() + (cx-oldx)*sx),
                                                   origPt.getY() - (newBounds.getY() + (cy-oldy)*sy));
        }

        for (int i=startIndex; i < startIndex+span; i++)
        {
            // Points are read from the snapshot, not from arrayToUpdate, so repeated updates
            // during a drag do not compound. For example, x = 30 with original x = 10, new x = 0
            // and sx = 2 gives 40.
            double px = this.originalArray.getXValueD(i) - this.originalBounds.getX();
            double py = this.originalArray.getYValueD(i) - this.originalBounds.getY();

            double x = newBounds.getX() + sx*px;
            double y = newBounds.getY() + sy*py;

            if (spatialState != null && spatialState.getRotationRadians() != 0.0)
            {
                // Every point is shifted by the same amount: how far the old-bounds centre moves
                // under the state's transform.
                Point2D p = new Point2D.Double(cx, cy);
                spatialState.transform(p, p);
                x += p.getX() - cx;
                y += p.getY() - cy;
            }
            else if (correctionVector != null)
            {
                x = x + correctionVector.getX();
                y = y + correctionVector.getY();
            }

            arrayToUpdate.setValue2D(i, x, y);
        }
    }
}
