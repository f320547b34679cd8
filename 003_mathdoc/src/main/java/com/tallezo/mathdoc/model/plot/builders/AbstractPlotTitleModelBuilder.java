package com.tallezo.mathdoc.model.plot.builders;

import com.tallezo.client.dag.Dag;
import com.tallezo.client.dag.DagUtil;
import com.tallezo.mathdoc.exception.WmiNoWriteAccessException;
import com.tallezo.mathdoc.model.WmiFontAttributeSet;
import com.tallezo.mathdoc.model.WmiMathDocumentModel;
import com.tallezo.mathdoc.model.WmiTextModel;
import com.tallezo.mathdoc.model.graphics.GfxArrayFactory;
import com.tallezo.mathdoc.model.graphics2d.G2DDrawingContainerModel;
import com.tallezo.mathdoc.model.plot.Plot2DTextModel;
import com.tallezo.mathdoc.model.plot.PlotException;
import com.tallezo.mathdoc.model.plot.PlotModel;
import com.tallezo.mathdoc.model.plot.PlotModelTag;

/**
 * Builds the title or the caption of a plot from TITLE("...") or CAPTION("..."): a container
 * holding a drawing container of the text.
 */
public abstract class AbstractPlotTitleModelBuilder {

    protected abstract PlotModelTag getContainerTag();

    public PlotModel createModel(WmiMathDocumentModel doc, Dag dag, PlotModel parent, PlotContext context) throws PlotException {
        Dag[] arguments = PlotMultiComponentBuilder.getArguments(dag);
        if (arguments.length == 0) {
            throw new PlotException("Missing text in " + getContainerTag());
        }
        StringBuilder text = new StringBuilder();
        for (Dag argument : arguments) {
            if (DagUtil.isText(argument)) {
                text.append(argument.getData());
            } else if (!DagUtil.isFunction(argument)) {
                text.append(argument.toString());
            }
        }
        try {
            Plot2DTextModel container = new Plot2DTextModel(doc, getContainerTag());
            // the text stands in a drawing container, which the title commands open for editing
            G2DDrawingContainerModel drawing = new G2DDrawingContainerModel(doc,
                GfxArrayFactory.createSingleStructureArrayF(new float[][] {{-1, 0}, {-1, 0}}, false));
            WmiFontAttributeSet font = new WmiFontAttributeSet();
            font.setFont("Serif", 14);
            drawing.appendChild(new WmiTextModel(doc, text.toString(), font));
            container.appendChild(drawing);
            return container;
        } catch (WmiNoWriteAccessException e) {
            throw new PlotException("Cannot write the plot model: " + e);
        }
    }

    public static class PlotTitleModelBuilder extends AbstractPlotTitleModelBuilder {
        protected PlotModelTag getContainerTag() {
            return PlotModelTag.PLOT_2D_TITLE_CONTAINER;
        }
    }

    public static class PlotCaptionModelBuilder extends AbstractPlotTitleModelBuilder {
        protected PlotModelTag getContainerTag() {
            return PlotModelTag.PLOT_2D_CAPTION_CONTAINER;
        }
    }
}
