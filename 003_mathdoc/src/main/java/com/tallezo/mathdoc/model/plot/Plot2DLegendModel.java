package com.tallezo.mathdoc.model.plot;

import com.tallezo.mathdoc.exception.WmiErrorLog;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.exception.WmiModelIndexOutOfBoundsException;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModel;
import com.tallezo.mathdoc.model.WmiModelLock;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiTextModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The legend of a 2-D plot: one entry for each component of the plot that has a legend.
 */
public class Plot2DLegendModel extends AbstractPlotModel {

    public Plot2DLegendModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D_LEGEND;
    }

    /**
     * Whether the legend is shown: its attributes' legend visibility, read under its own read lock.
     */
    public boolean isVisible() {
        boolean visible = false;
        if (WmiModelLock.readLock(this, true)) {
            try {
                visible = ((PlotAttributeSet) getAttributesForRead()).getLegendVisibility();
            } catch (WmiNoReadAccessException noReadAccess) {
                WmiErrorLog.log(noReadAccess);
            } finally {
                WmiModelLock.readUnlock(this);
            }
        }
        return visible;
    }

    /**
     * The components of the plot this legend belongs to, in plot order.
     */
    public List<AbstractPlot2DComponentModel> collectComponents() throws WmiNoReadAccessException {
        List<AbstractPlot2DComponentModel> components = new ArrayList<AbstractPlot2DComponentModel>();
        WmiModel top = findPlotModel();
        if (top == null) {
            top = getParent();
        }
        collect(top, components);
        return components;
    }

    private static void collect(WmiModel model, List<AbstractPlot2DComponentModel> components) throws WmiNoReadAccessException {
        if (model instanceof AbstractPlot2DComponentModel) {
            components.add((AbstractPlot2DComponentModel) model);
        }
        if (model instanceof AbstractPlotModel) {
            AbstractPlotModel composite = (AbstractPlotModel) model;
            for (int i = 0; i < composite.getChildCount(); i++) {
                collect(composite.getChild(i), components);
            }
        }
    }

    /**
     * Rebuilds the entries: one for each component with a legend of its own or a default one,
     * its text in a drawing container under it; the texts are read before the old entries go, so
     * an entry edited in place keeps its text.
     */
    public void createLegendEntries() throws WmiNoReadAccessException, WmiNoWriteAccessException {
        List<String> labels = new ArrayList<String>();
        for (AbstractPlot2DComponentModel component : collectComponents()) {
            labels.add(getDefaultLegendLabelForModel(component));
        }
        try {
            while (getChildCount() > 0) {
                removeChild(0);
            }
        } catch (WmiModelIndexOutOfBoundsException e) {
            // the loop removes existing children only
        }
        for (AbstractPlot2DComponentModel component : collectComponents()) {
            String label = labels.remove(0);
            if (component.getLegend() != null || component.getHasDefaultLegend()) {
                Plot2DLegendEntryModel entry = new Plot2DLegendEntryModel(getDocument(), component);
                entry.appendChild(createLabelBox(getDocument(), label, "SansSerif", 12));
                appendChild(entry);
            }
        }
    }

    /**
     * The text shown for the component: the text of its entry's box (while the component keeps
     * the legend the entry was made for), else its own legend, or "Curve n" by its place in the plot.
     */
    public String getDefaultLegendLabelForModel(AbstractPlot2DComponentModel component) throws WmiNoReadAccessException {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChild(i) instanceof Plot2DLegendEntryModel && ((Plot2DLegendEntryModel) getChild(i)).getEntry() == component
                    && ((Plot2DLegendEntryModel) getChild(i)).getLabel() != null
                    && ((Plot2DLegendEntryModel) getChild(i)).getLegend() == component.getLegend()) {
                return ((Plot2DLegendEntryModel) getChild(i)).getLabel();
            }
        }
        WmiModel legend = component.getLegend();
        if (legend instanceof WmiTextModel) {
            return ((WmiTextModel) legend).getText();
        }
        int index = collectComponents().indexOf(component);
        return "Curve " + (index + 1);
    }
}
