package com.tallezo.mathdoc.model.plot;

import com.tallezo.client.dag.Dag;
import com.tallezo.mathdoc.exception.WmiNoReadAccessException;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiModelTag;
import com.tallezo.mathdoc.model.WmiModelUtil;

/**
 * The top node of a 2-D plot. Its children are the canvas (holding the plot's view with its
 * axes, components and legend) and the title and caption containers.
 */
public class Plot2DModel extends PlotMainModel {

    /**
     * Re-evaluates the components of a smartplot when its expressions or ranges change.
     */
    public static interface SmartplotHandlerInterface {
        public void addSmartplotUpdateListener(SmartPlotUpdateListener listener);

        public void removeSmartplotUpdateListener(SmartPlotUpdateListener listener);

        public void addExpressionDag(Dag expression);

        public void recalculateSmartplotComponents(boolean finished);
    }

    /**
     * Told when a smartplot evaluation starts and ends.
     */
    public static interface SmartPlotUpdateListener {
        public void notifyEvaluationStart();

        public void notifyEvaluationEnd();
    }

    private final SmartplotHandlerInterface smartHandler = new Plot2DSmartplotHandler(this);

    public Plot2DModel(WmiMathDocumentModel doc) {
        super(doc);
    }

    /**
     * The handler that re-evaluates the plot's expressions; a plot without any only moves its view.
     */
    public SmartplotHandlerInterface getSmartHandler() {
        return smartHandler;
    }

    public WmiModelTag getTag() {
        return PlotModelTag.PLOT_2D;
    }

    public int getDimensions() {
        return 2;
    }

    /**
     * The legend of the plot, or null when it has none.
     */
    public Plot2DLegendModel getLegendModel() throws WmiNoReadAccessException {
        return (Plot2DLegendModel) WmiModelUtil.findFirstDescendantOfTag(this, PlotModelTag.PLOT_2D_LEGEND);
    }

    public Plot2DCanvasModel getCanvasModel() throws WmiNoReadAccessException {
        return (Plot2DCanvasModel) super.getCanvasModel();
    }
}
