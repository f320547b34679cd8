package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelPosition;
import com.tallezo.util.WmiConsoleLog;

import java.util.Set;

/**
 * Selections need to be able to be created from multiple objects,
 * such as nodes and from different types, such as aggregate selections,
 * and need to be created in different ways, such as from a manipulator.
 * 
 * This class is intended to encapsulate these tasks.
 */
public class WmiSelectionBuilder {

    private WmiMathDocumentView docView;

    public WmiSelectionBuilder(WmiMathDocumentView document) {
        setDocument(document);
    }

    public void setDocument(WmiMathDocumentView document) {
        docView = document;
    }

    public WmiMathDocumentView getDocumentView() {
        return docView;
    }

    /**
     * Given the current selection, increase its scope to include the
     * given offset from the given view.
     *
     * For instance, if the current selection is on some math, and the
     * user shift-clicks on an area on the plot, this function might be
     * called with the plot view to encaptulate that action.
     *
     * @param view
     *            The view of the object that has been shift-clicked on (some
     *            inclusion of the the current selection).
     * @param offset
     *            The offset within the given view. For text views it is
     *            relative to the start of the text view.
     * @throws WmiNoReadAccessException
     *             If the model cannot be read.
     */
    public void updateSelection(WmiView view, int offset) throws WmiNoReadAccessException {

        // Get the document view of the scope that is being included in the selection
        WmiMathDocumentView docView = view.getDocumentView();

        if (docView != null) {

            // Text views need to be handled differently. The offset is automatically given
            // relative to the start of the text view, so in that case, we translate it into 
            // an offset relative to the document.
            int modelOffset = offset;
            // Only text views report offsets relative to their own start. Other views are expected
            // to pass 0 or -1, and any other value is logged but still used unchanged.
            if (view instanceof WmiTextView) {
                // We should know something about the beginning of the text.
                modelOffset += ((WmiTextView) view).getStartOffset();
            }
            // not sure when MathMLTextViews are hit. Until then, we'll just log it.
            else if (offset != 0 && offset != -1) {
                WmiConsoleLog.logMessage(WmiConsoleLog.WmiMessageSeverity.ERROR, this, "unexpected offset");
            }
            WmiModel model = view.getModel();

            // If there is an active selection, just add to that one, otherwise
            // use the marker as a starting point to create a new selection.

            WmiSelection selection = docView.getSelection();
            // With no active selection, a new one is built from the marker position to the clicked
            // position. If the marker or its position is missing, nothing is selected.
            if (selection == null) {

                WmiPositionMarker marker = docView.getPositionMarker();
                if (marker != null) {
                    // If there is no marker, or if the traversal scope changed, then we have to
                    // bail out.
                    WmiModelPosition pos = marker.getModelPosition();
                    if (pos != null && !checkCrossingTraversalBoundary(view)) {
                        WmiModel markerModel = pos.getModel();
                        int offsetInModel = pos.getOffset();

                        // The walk starts at the parent of the marker's own view. It moves up
                        // until it reaches a model that has a parent, but offsetInModel still
                        // comes from the marker's original position.
                        WmiView markerView = marker.getView().getParentView();
                        while (markerModel.getParent() == null) {
                            markerModel = markerView.getModel();
                            markerView = markerView.getParentView();
                        }

                        // createSelection already installs and repaints the new selection on this
                        // builder's document view. The next line also installs it on the document
                        // view of the clicked view.
                        selection = createSelection(markerModel, offsetInModel, model, modelOffset);

                        docView.setSelection(selection);
                    }
                }
            }
            else {
                WmiPositionMarker marker = docView.getPositionMarker();
                if (marker != null) {
                    // If there is no marker, or if the traversal scope changed, then we have to
                    // bail out.
                    WmiModelPosition pos = marker.getModelPosition();
                    // The marker position is only a guard here. The existing selection's anchor
                    // stays, and only its end moves.
                    if (pos != null && !checkCrossingTraversalBoundary(view)) {
                        selection.updateSelection(new WmiModelPosition(model, modelOffset));
                    }
                }
            }
            // Repainting happens whenever a selection exists, even when the update was skipped.
            if (selection != null) {
                selection.repaintDirtyRegions();
            }
        }
    }

    /**
     * Check whether the given view would cause the updating of a selection to cross a
     * focus boundary. to answer questions such as: did the user shift-click on an object
     * that generally gets its own traversal scope? For instance, if an equation region
     * includes a plot, should the selection from the equation to the plot be smooth?
     * 
     * @param view The view that would be included in a selection that start in a common
     * 			location on the document.
     * @return true if a traversal scope different than the current one would be introduced.
     */
    private boolean checkCrossingTraversalBoundary(WmiView view) {
    	boolean result = false;
    	
    	WmiMathDocumentView docView = view.getDocumentView();
    	if (docView != null) {
    		
    		WmiPositionMarker marker = docView.getPositionMarker();
    		if (marker != null) {
    			
    			WmiView markerView = findFocusBoundary(marker.getView());
    			WmiView currentView = findFocusBoundary(view);
    			
    			// This compares references. If neither view has a focus boundary, both are null
    			// and nothing is crossed, so only a difference in the nearest boundary blocks the
    			// update.
    			result = (markerView != currentView);
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Walk up from a view towards the document view, and notice if one of
     * its ancestors is a focus boundary.
     * 
     * @param view The view to start the search from.
     * @return The view that is a focus boundary for the given view, or
     * null if there is none. 
     */
    private WmiView findFocusBoundary(WmiView view) {
    	WmiTraversableView result = null;
    	
    	// The document view ends the walk and is never treated as a boundary itself. The starting
    	// view is checked first, so the nearest boundary wins.
    	while (view != null && !(view instanceof WmiMathDocumentView)) {
    		if (WmiViewUtil.isTraversableView(view)) {
    			WmiTraversableView traversalView = (WmiTraversableView) view;
    			// 16 is the focus boundary traversal type
    			if (traversalView.getTraversalType() == 16) {
    				result = traversalView;
    				break;
    			}
    		}
    		view = view.getParentView();
    	}
    	
    	return result;
    }

    public WmiSelection createAggregateSelection(Set<? extends WmiModel> selectionSet) {
        WmiAggregateSelection selection = new WmiAggregateSelection(docView);
        populateAggregateSelection(selectionSet, selection);
        return selection;
    }

    protected void populateAggregateSelection(Set<? extends WmiModel> selectionSet, WmiAggregateSelection selection) {
        // A null set gives an empty aggregate selection.
        if (selectionSet != null) {
            try {
                // The read lock is held while a view is looked up for each model, and the finally
                // block releases it. If access fails, the remaining models are skipped and a
                // partial selection is still returned.
                WmiModelLock.readLock(docView.getModel(), true);

                for (WmiModel model : selectionSet) {
                    // Offset 0 maps each model to the view at its start.
                    WmiView view = WmiViewUtil.modelToView(docView, model, 0);
                    selection.add(view);
                }
            }
            catch (WmiNoReadAccessException e) {
                WmiErrorLog.log(e);
            }
            finally {
                WmiModelLock.readUnlock(docView.getModel());
            }
        }
    }

    /**
     * This has a side effect: it replaces the document's current selection and repaints before
     * returning.
     */
    public WmiSelection createSelection(WmiModel startModel, int startOffset, WmiModel endModel, int endOffset)
            throws WmiNoReadAccessException {

        WmiViewPathInterval pathInterval = new WmiViewPathInterval(docView);
        pathInterval.updateModelSelection(new WmiModelPosition(startModel, startOffset),
                new WmiModelPosition(endModel, endOffset));
        docView.setSelection(pathInterval);

        pathInterval.repaintDirtyRegions();

        return pathInterval;
    }

    /**
     * Create a pathInterval that represents the entirety of the given model.
     *
     * @param model
     *            The model that should be fully selected.
     *
     * @return pathInterval The minimal selection that includes the whole model, even if
     * the marker is currently in there.
     *
     * @throws WmiNoReadAccessException
     *             The views that will be created have to read from the model,
     *             which requires read access on the model.
     */
    public WmiSelection selectModel(WmiModel model) throws WmiNoReadAccessException {
        // Start 0 with end -1 spans the whole model, as the method's contract describes.
        return createSelection(model, 0, model, -1);
    }

}
