/*
 * A selection that holds one plot view as a whole. A view counts as selected when it is the held
 * view or lies anywhere below it, and both the start and end paths point at the held view.
 * Updating, deleting, replacing and resyncing do nothing here, and repainting goes through the 2-D
 * plot view found above the held view.
 */
package com.tallezo.mathdoc.view.plot;

import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.view.WmiHighlightPainter;
import com.tallezo.mathdoc.view.WmiMathDocumentView;
import com.tallezo.mathdoc.view.WmiSelection;
import com.tallezo.mathdoc.view.WmiView;
import com.tallezo.mathdoc.view.WmiViewPath;

/**
 * The selection of one plot view (a plot or one of its components).
 */
public class PlotSelection implements WmiSelection {

    private final PlotView view;

    public PlotSelection(PlotView view) {
        this.view = view;
    }

    public PlotView getView() {
        return view;
    }

    /**
     * 2 (fully selected) for the selected view and the views inside it, 0 for any other.
     */
    public int contains(WmiView other) {
        // Walks up from other through its parents, so a view nested at any depth under the
        // selected one counts; a null view gives 0.
        WmiView v = other;
        while (v != null) {
            if (v == view) {
                return 2;
            }
            v = v.getParentView();
        }
        return 0;
    }

    /**
     * The offset is not used: any position inside a selected view counts.
     */
    public boolean contains(WmiView other, int offset) {
        return contains(other) == 2;
    }

    /**
     * The path is resolved against the document view of the selected view, then checked as a view.
     */
    public int contains(WmiViewPath path) {
        return contains(path.extractView(view.getDocumentView()));
    }

    public boolean hideCaret() {
        return true;
    }

    public WmiViewPath getSelectionStartPath() {
        return new WmiViewPath(view);
    }

    public WmiViewPath getSelectionEndPath() {
        return new WmiViewPath(view);
    }

    public void updateSelection(WmiViewPath path) {
    }

    public boolean isCompoundSelection() {
        return false;
    }

    public void deleteSelection() {
    }

    public void replaceSelection(String contents) {
    }

    public void resync() {
    }

    public boolean isReadOnly() {
        return false;
    }

    public boolean isValid() {
        // The selection holds only while the view still has a model.
        return view.getModel() != null;
    }

    public WmiHighlightPainter getSelectionHighlighter() {
        return null;
    }

    /**
     * Repaints the plot, so the selection highlight is drawn or removed.
     */
    public void repaintDirtyRegions() {
        // A view outside a 2-D plot tree finds no plot, and nothing is repainted.
        Plot2DView plot = view.findPlotView();
        if (plot != null) {
            plot.forceImmediateRepaint();
        }
    }

    public boolean getModelInterval(WmiModel[] models, int[] offsets) {
        return false;
    }

    public WmiMathDocumentView getSourceDocument() {
        return view.getDocumentView();
    }
}
