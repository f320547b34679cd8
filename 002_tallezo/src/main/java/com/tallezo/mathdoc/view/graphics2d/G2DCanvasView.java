package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoUpdateAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * The <code>G2DCanvasView</code> interface defines behaviour of G2DCompositeViews
 * that are themselves navigable containers of G2DStructuredViews
 */
public interface G2DCanvasView extends G2DCompositeView {

    public G2DView getChildViewExcluding(Point2D point, G2DView excluding);
    
    /**
     * Specifies that the drawing view has changed in size. This does not commit
     * the change to the model.
     * @param rect
     */
    public void notifyParentSizeChanged(Rectangle2D rect);
        
    /**
     * Commits any changes to the model instances inside the drawing                     
     */        
    public void commitPendingSizeChange() throws WmiNoWriteAccessException, WmiNoUpdateAccessException;
    
    /**
     * Called from G2DAbstractView.notifyViewUpdated after a child view's state changes.
     */
    public void notifyViewHierarchyChanged(G2DView view);
}
