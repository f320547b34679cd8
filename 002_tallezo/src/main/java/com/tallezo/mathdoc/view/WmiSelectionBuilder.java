package com.tallezo.mathdoc.view;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;

import java.util.Iterator;
import java.util.Set;

/**
 * Creates selections and updates the current selection in a document.
 */
public class WmiSelectionBuilder {

    private WmiMathDocumentView docView;
    
    public WmiSelectionBuilder(WmiMathDocumentView docView) {
        setDocument(docView);
    }
    
    public void setDocument(WmiMathDocumentView docView) {
        this.docView = docView;        
    }
    
    public WmiMathDocumentView getDocumentView() {
        return docView;
    }
    
    /**
     * Updates the current selection to include a view corresponding to an offset into a view.  If a
     * selection is not already present, then a selection from the position marker to the offset
     * will be created.
     *
     * @param view a view containing content in the current document
     * @param offset the offset into the view
     */
    public void updateSelection(WmiView view, int offset) throws WmiNoReadAccessException {
        // This uses the document of the given view, not the builder's own docView.
        WmiMathDocumentView docView = view.getDocumentView();

        if (docView != null) {
            WmiViewPath newPath = new WmiViewPath(view);
            
            // A composite view at offset 0 gets no offset pushed, so the path ends at the view
            // itself.
            if (view instanceof WmiTraversableView) {
                // traversable views know their offset's
                newPath.push(offset);
            } else if (offset != 0 && view instanceof WmiCompositeView) {
                // inserting at the start of a composite view
                // is ambiguous, just assume that's the intent
                // otherwise, select the entire view
                newPath.push(-1);
            }

            // Given a starting path, extend a selection.
            WmiSelection selection = docView.getSelection();
            // With no selection and no marker path, nothing is created and nothing is repainted.
            if (selection == null) {
                WmiPositionMarker marker = docView.getPositionMarker();
                if (marker != null) {
                    WmiViewPath path = marker.getViewPath();
                    if (path != null) {
                        // we have a valid position from the position marker, so set that as the initial
                        // state for the selection object
                        selection = createSelection(path, newPath);
                        docView.setSelection(selection);
                    }
                }
            } else {
                // use the selection extension mechanism defined by the selection interface
                selection.updateSelection(newPath);
            }

            // selection was updated
            if (selection != null) {
                selection.repaintDirtyRegions();
            }
        }
    }
    
    /**
     * Generates an aggregate selection, consisting of a set of view paths.
     *
     * @param selectedModels a set of models corresponding to model elements in the MathML tree
     * @return the aggregate selection
     */
    public WmiSelection createAggregateSelection(Set selectedModels) {
        // Uses the builder's document. A null set yields an empty aggregate selection.
        WmiAggregateSelection selection = new WmiAggregateSelection(docView);

        populateAggregateSelection(selectedModels, selection);

        return selection;
    }

    /**
     * Adds the views of a set of models to an aggregate selection.
     *
     * @param s a set of models corresponding to model elements in the MathML tree
     */
    protected void populateAggregateSelection(Set s, WmiAggregateSelection selection) {
        if (s != null) {
            try {
                // One read lock on the document model covers mapping every model in the set.
                WmiModelLock.readLock(docView.getModel(), true);
                Iterator it = s.iterator();
                while (it.hasNext()) {
                    WmiModel model = (WmiModel) it.next();
                    // Each model is mapped to its view at offset 0.
                    WmiView view = WmiViewUtil.modelToView(docView, model, 0);
                    selection.add(view);
                }
            } catch (WmiNoReadAccessException nrae){ 
                WmiErrorLog.log(nrae); 
            } finally {
                WmiModelLock.readUnlock(docView.getModel());
            }
        }
    }

    /**
     * Creates new selection in the current document
     *
     * @param bound1 one end of the selection
     * @param bound2 the second end of the selection
     */
    public WmiSelection createSelection(WmiViewPath bound1, WmiViewPath bound2) {
        // give the selection an initial range, if one exists
        WmiSelection selection = new WmiViewPathInterval(docView, bound1, bound2);
        // This replaces any selection already on the document.
        docView.setSelection(selection);

        selection.repaintDirtyRegions();

        return selection;
    }

    /**
     * Creates a new selection in the current document.
     *
     * @param startModel model for the start of the selection
     * @param startOffset offset from the start model to the beginning of the selection
     * @param endModel model for the end of the selection
     * @param endOffset offset from the end model to the end of the selection
     */
    public WmiSelection createSelection(WmiModel startModel, int startOffset, WmiModel endModel, int endOffset)
        throws WmiNoReadAccessException {
        // give the selection an initial range, if one exists
        WmiViewPathInterval selection = new WmiViewPathInterval(docView);
        selection.updateSelection(startModel, startOffset, endModel, endOffset);
        docView.setSelection(selection);

        selection.repaintDirtyRegions();

        return selection;
    }

    /**
     * Selects the entire model.
     *
     * @param model the model to be selected
     */
    public WmiSelection selectModel(WmiModel model) throws WmiNoReadAccessException {
        // Runs from offset 0 to end offset -1 on the same model, which is how this method selects
        // all of it.
        return createSelection(model, 0, model, -1);
    }

}
