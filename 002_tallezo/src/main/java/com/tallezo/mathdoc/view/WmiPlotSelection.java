/*
 * Holds a selection of one plot component, taken from a SelectedOption, together with the plot
 * view that shows it. Start and end paths both name that view, so the selection is the view as a
 * whole, and the containment queries report nothing as contained. Deleting and clearing go through
 * the component's plot manager. The component is turned into a Dag once and cached, and that
 * cached Dag is wrapped as a PLOT or PLOT3D call depending on whether the component is 2D.
 */
package com.tallezo.mathdoc.view;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.plot.model.PlotComponentNode;
import com.tallezo.plot.model.option.SelectedOption;

/**
 * Class that keeps track of the plot data structure representing a particular
 * component selection.  Components are plots, drawing objects (in 3D), axis labels...
 */
public class WmiPlotSelection implements WmiSelection {

    /**
     * Creates a new selection on a particular component.
     *
     * @param view
     * @param selectedOption
     */
    public WmiPlotSelection(WmiPlotView view, SelectedOption selectedOption) {
        this.view = view;
        // The component is fetched from the option once, here, so this selection keeps the node
        // that was selected at construction.
        this.selection = selectedOption.get();
    }

    public WmiPlotView getView() {
        return view;
    }

    /**
     * Returns the start path of the selection
     *
     * @return WmiViewPath of the plot view
     */
    public WmiViewPath getSelectionStartPath() {
        // A fresh path to the plot view itself is built on each call; getSelectionEndPath returns
        // the same kind of path.
        return new WmiViewPath(view);
    }

    /** {@inheritDoc} */
    public WmiViewPath getSelectionEndPath() {
        return new WmiViewPath(view);
    }

    public void updateSelection(WmiViewPath wmiViewPath) {
    }

    /** {@inheritDoc} */
    public boolean contains(WmiView wmiView, int i) {
        return false;
    }

    /** {@inheritDoc} */
    public int contains(WmiView wmiView) {
        return 0;
    }

    /** {@inheritDoc} */
    public int contains(WmiViewPath wmiViewPath) {
        return 0;
    }

    /** {@inheritDoc} */
    public boolean getModelInterval(WmiModel[] wmiModels, int[] ints) {
        return false;
    }

    public void deleteSelection() {
        selection.getPlotManager().removeSelectedPlotComponent();
    }

    public void replaceSelection(String s) {

    }

    public void repaintDirtyRegions() {

    }

    public void clearSelection() {
        selection.getPlotManager().clearSelection(false);
    }

    public Dag getSelectionDag() {
        if (selectionDag == null) {
            // Built on first use and cached, so later calls return the same Dag even if the
            // component changes after that.
            selectionDag = selection.toDag(8, 0, -1);
        }
        return selectionDag;
    }


    public Dag getSelectionAsPlotDag() {
        Dag cloned = null;
        if (getDimensions() == 2) {
            // Only child 0 of the cached selection Dag is passed on, as the sole argument of the
            // new function Dag.
            cloned = DagUtil.createFunctionDag("PLOT", new Dag[]{getSelectionDag().getChild(0)});
        } else {
            cloned = DagUtil.createFunctionDag("PLOT3D", new Dag[]{getSelectionDag().getChild(0)});
        }
        return cloned;
    }

    private PlotComponentNode selection;
    private Dag selectionDag = null;

    public int getDimensions() {
        // is2D true gives 2; every other component counts as 3D.
        if (selection.is2D()) {
            return 2;
        } else {
            return 3;
        }
    }

    /** {@inheritDoc} */
    public WmiMathDocumentView getSourceDocument() {
        return view.getDocumentView();
    }

    /** {@inheritDoc} */
    public WmiHighlightPainter getSelectionHighlighter() {
        return null;
    }

    /** {@inheritDoc} */
    public boolean hideCaret() {
        return false;
    }

    /** {@inheritDoc} */
    public boolean isCompoundSelection() {
        return false;
    }

    /** {@inheritDoc} */
    public boolean isValid() {
        return true;
    }

    /** {@inheritDoc} */
    public boolean isReadOnly() {
        return false;
    }

    /** {@inheritDoc} */
    public void resync() {

    }


    /**
     * Set only in the constructor; getSourceDocument reaches the document through this view.
     */
    WmiPlotView view;
}
