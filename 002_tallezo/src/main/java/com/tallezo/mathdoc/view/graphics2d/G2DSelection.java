package com.tallezo.mathdoc.view.graphics2d;

import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiAggregateSelection;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.graphics2d.highlighter.G2DViewHighlighter;

import java.util.Iterator;

/**
 * Selection of graphics views. Every view is lifted to its outermost non-subselectable ancestor
 * before it is added or removed.
 */
public class G2DSelection extends WmiAggregateSelection {

    private G2DViewHighlighter painter = null;
    private G2DView firstSelectedView = null;

    /**
     * @param docView The document view that owns this selection object.
     */
    public G2DSelection(WmiMathDocumentView docView) {
        super(docView);
    }


    public void add(WmiView view) {
        // The view actually added may be an ancestor of the argument, and views that are not
        // G2DView are ignored.
        view = this.applySelectionConstraint(view);
        if (view instanceof G2DView) {
            super.add(view);

            // Set only by the first add. Later adds do not change it.
            if (this.firstSelectedView == null) {
                this.firstSelectedView = (G2DView)view;
            }
            ((G2DView)view).setHighlightState(G2DView.HIGHLIGHT_SELECTED);
        }
    }


    /**
     * The same constraint as in add is applied, so the ancestor that add stored is the one
     * removed.
     */
    public void remove(WmiView view) {
        view = this.applySelectionConstraint(view);

        super.remove(view);
        if (view instanceof G2DView) {
            ((G2DView)view).clearHighlightState(G2DView.HIGHLIGHT_SELECTED);
        }
    }


    public void clear() {
        // The highlight is cleared while the views are still listed. After super.clear the
        // iterator would be empty. The cast relies on add storing only G2DView instances.
        Iterator subiterator = this.getViewIterator();
        while (subiterator.hasNext()) {
            ((G2DView)subiterator.next()).clearHighlightState(G2DView.HIGHLIGHT_SELECTED);
        }

        super.clear();
        this.firstSelectedView = null;
    }

    /**
     * In the graphics 2D world, we have to take extra steps to delete a view upon
     * deleting the current selection.
     */
    protected void deleteView(WmiView view) throws WmiNoReadAccessException, WmiNoWriteAccessException {
        // The base deletion runs first, and listeners are notified only after it succeeds.
        super.deleteView(view);

        // Notify the views that they've been deleted.
        if (view instanceof G2DAbstractView) {
            ((G2DAbstractView)view).notifyViewDeleted();
        }
        else if (view instanceof G2DDrawingContainerView) {
            ((G2DDrawingContainerView)view).notifyViewDeleted();
        }
    }

    /**
     * @see com.tallezo.mathdoc.view.WmiAggregateSelection#resync()
     */
    public void resync() {
        // Requires a painter set through setHighlightPainter first. This also applies to
        // setVisible and isVisible.
        this.painter.resync();
    }
    
    /**
     * Sets the <code>WmiHighlightPainter</code> that is responsible for
     * the drawing of this selection. Note that this selection restricts the
     * painter to be an instance of <code>G2DViewHighlighter</code>.
     * 
     * @param painter The painter to use to highlight this selection.
     */
    public void setHighlightPainter(WmiHighlightPainter painter) {
        // Any painter that is not a G2DViewHighlighter fails here with a ClassCastException.
        this.painter = (G2DViewHighlighter)painter;
    }

    /**
     * @return The painter used to highlight this selection.
     */
    public WmiHighlightPainter getSelectionHighlighter() {
        return this.painter;
    }
    
    /**
     * Returns the first selected graphics view.
     * 
     * @return The first graphics view selected by this selection.
     */
    public G2DView getFirstSelectedView() {
    	return this.firstSelectedView;
    }

    /**
     * Tells the underlying painter to display itself or not. The painter
     * is responsible for displaying the view handles, as well as the
     * actual bounding box used to select the view.
     * 
     * @param visible Whether the painter should draw.
     */
    public void setVisible(boolean visible) {
        this.painter.setVisible(visible);
    }
    
    /**
     * Indicates whether the painter for this handler is drawing the 
     * hotspots and bounding box of the view.
     * 
     * @return True if the painter should draw, false otherwise
     * @see #setVisible(boolean) 
     */
    public boolean isVisible() {
        return this.painter.isVisible();
    }


    /**
     * Certain model constraints are applied to restrict selection to
     * appropriate and expected regions. That is, the selection is shifted
     * to the outermost ancestor view (below the canvas) whose model is
     * not subselectable.
     * 
     * @param view The view being tested against the model constraints.
     * @return The view that meets the constraints.
     */
    protected WmiView applySelectionConstraint(WmiView view) {
        // If no ancestor below the canvas is non-subselectable, the original view is returned.
        WmiView savedView = view;
        
        // The walk stops at the canvas or at a null parent, so the canvas itself is never chosen.
        while (view != null && !(view instanceof G2DCanvasView)) {
            WmiModel model = view.getModel();            
            if (model != null && !model.isSubselectable()) {
                // This keeps overwriting while walking up, so the last match wins. Example: a view
                // inside two non-subselectable groups resolves to the outer group.
                savedView = view;
            }
            view = view.getParentView();
        }
        
        return savedView;
    }
}
